/*
 * Plain value holder for one track's text details, URI and folder.
 */
package com.example.myapplicationgemini

data class Song(
    val title: String,
    val artist: String,
    val duration: String,
    val uri: String,
    val folder: String
)
