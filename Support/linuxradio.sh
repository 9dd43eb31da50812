#!/bin/sh
# Hands the radio station's address to the desktop's opener, which starts the media player.
exec xdg-open "$1"
