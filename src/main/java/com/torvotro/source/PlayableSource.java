/*
 * Declares a playable source: a URI to play it from and a way to delete it.
 */
package com.torvotro.source;

/**
 * 提供一些多媒体资源常用的接口
 * 
 * 
 */
public interface PlayableSource {

	public String getUri();

	public boolean delete();
}
