package io.github.dalvatro.blogpad

/**
 * 发布失败的错误，message 是给用户看的说明。
 */
class PublishException(message: String) : Exception(message)
