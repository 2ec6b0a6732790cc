# Sourced by stubs/test.sh and stubs/start.sh: picks an installed JDK of 21 or newer and starts the
# PC/SC daemon with the virtual reader (vsmartcard vpcd) when none runs; PCSCD_STARTED says so.
for java in "${JAVA_HOME:-/nonexistent}/bin/java" /usr/lib/jvm/*/bin/java; do
  version=$("$java" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p')
  if [ -n "$version" ] && [ "${version%%.*}" -ge 21 ]; then
    export JAVA_HOME=${java%/bin/java}
    break
  fi
done
export PATH="$JAVA_HOME/bin:$PATH"
PCSCD_STARTED=
if ! pgrep -x pcscd >/dev/null; then
  pcscd && PCSCD_STARTED=1
  sleep 1
fi
