package com.fs.dev.post;

/**
 * One item of post data; its toString is what a failure file keeps of it.
 */
public interface PostDataInterface extends KeyableInterface {
}
