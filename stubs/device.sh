#!/usr/bin/env bash
# Stand-in for the device's shells: this machine's /bin/sh stands at the device's /system/bin/sh,
# and at /system/xbin/su for a root shell. /system/bin/su and /su/bin/su are left absent, as on a
# device without them. Needs root; safe to run again.
set -euo pipefail
mkdir -p /system/bin /system/xbin
ln -sf /bin/sh /system/bin/sh
ln -sf /bin/sh /system/xbin/su
