package ru.ixvomex.workspace.beta.modules.about

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.R

/** One library that the app is built with, as R.raw.aboutlibraries lists it. */
@Serializable
data class AboutLibrary(
    val name: String,
    val version: String,
    val license: String,
)

@Serializable
private data class AboutLibrariesFile(val libraries: List<AboutLibrary>)

private val aboutLibrariesJson = Json { ignoreUnknownKeys = true }

/** The libraries listed in R.raw.aboutlibraries, in the file's order. */
fun readAboutLibraries(context: Context): List<AboutLibrary> {
    val text = context.resources.openRawResource(R.raw.aboutlibraries).bufferedReader().use { it.readText() }
    return aboutLibrariesJson.decodeFromString<AboutLibrariesFile>(text).libraries
}
