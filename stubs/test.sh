#!/usr/bin/env bash
# Builds the project and runs its tests under Xvfb, with the virtual card reader running.
cd "$(dirname "$0")/.." || exit 2
. stubs/env.sh
xvfb-run -a -s "-screen 0 1400x900x24" mvn -B test "$@"
status=$?
[ -n "$PCSCD_STARTED" ] && pkill -x pcscd
exit $status
