package com.mivorio.dev378700.app444886;

/**
 * How remote tracks are played: streamed as they play.
 */
public enum PlayerType {
    STREAM
}
