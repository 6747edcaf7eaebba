/*
 * Which channels a browse list shows: subscribed, unsubscribed or all.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

enum class ChannelBrowseFilter { SUBSCRIBED, UNSUBSCRIBED, ALL }
