package com.mireto.media.webrtc
