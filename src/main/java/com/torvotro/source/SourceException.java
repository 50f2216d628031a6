/*
 * A checked exception for media source failures; it carries no extra state.
 */
package com.torvotro.source;

/**
 * 
 * 多媒体资源的异常
 * 
 */
public class SourceException extends Exception {
	private static final long serialVersionUID = -5488560288869327725L;

}
