/*
 * The three pages of the new chat flow: chooser, direct, stream.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

enum class ChatCreationPage { CHOOSER, DIRECT, STREAM }
