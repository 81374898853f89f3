/*
 * The ad screen's two states: video playback, then the end card.
 */
package e0

enum class AdMode { VIDEO, FULLSCREEN }
