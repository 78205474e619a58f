/*
 * Input formats a renderer can take: default or YUV.
 */
package gles

enum class InputFormat { DEFAULT, YUV }
