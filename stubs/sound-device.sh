#!/usr/bin/env bash
# Sound-device stand-in: on a machine with no sound card, PulseAudio with a null sink stands in for one.
# Debian's pulse plugin (libasound2-plugins) makes it ALSA's default device, which Java Sound lists as
# its "default" mixer and plays in real time. The line-in hears what is played, or the sound file named
# by TANGO_MIC, looped. With no display, the command runs under Xvfb.
# Usage, from the project's root: bash stubs/sound-device.sh COMMAND [ARGS...]
if ! grep -qs '[0-9]' /proc/asound/cards; then
    pulseaudio --check 2>/dev/null || pulseaudio -n --daemonize --exit-idle-time=-1 \
        --load=module-native-protocol-unix --load="module-null-sink sink_name=tango" || exit 1
    pactl set-default-sink tango
    pactl set-default-source tango.monitor
    if [ -n "$TANGO_MIC" ]; then
        pactl list short sinks | grep -q '^[0-9]*\smic\s' || pactl load-module module-null-sink sink_name=mic >/dev/null
        pactl set-default-source mic.monitor
        (while paplay -d mic "$TANGO_MIC"; do :; done) >/dev/null 2>&1 &
        trap "kill $!" EXIT
    fi
fi
[ -n "$DISPLAY" ] || set -- xvfb-run -a -s "-screen 0 1024x576x24" "$@"
"$@"
