package com.mireto.media

/**
 * @param parameters This is a list of the parameters you want to set in the order they appear in sdp,
 * ex video/h264 would have: ["packetization-mode", "profile-level-id", "level-asymmetry-allowed"]
 */
class CodecOptions(val name: String, val parameters: MutableList<String>?)
