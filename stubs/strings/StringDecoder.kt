// Stand-in: the same hidden-string decoder as codec.StringDecoder under another name (decodes nothing).
package strings

typealias StringDecoder = codec.StringDecoder
