package com.mireto.media.webrtc.consumer
