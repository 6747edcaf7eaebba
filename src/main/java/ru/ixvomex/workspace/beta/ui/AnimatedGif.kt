/*
 * Displays the loader drawable through Coil's AsyncImage, sized by the caller's modifier and
 * scaled by the given ContentScale, which is Fit unless overridden.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import coil3.compose.AsyncImage
import coil3.request.ImageRequest

import ru.ixvomex.workspace.beta.R

@Composable
fun AnimatedGif(
modifier: Modifier,
scale: ContentScale = ContentScale.Fit
) {
// The request is built from the current composition's context; a null contentDescription leaves
// the image unlabeled for accessibility.
AsyncImage(
model =
coil3.request.ImageRequest.Builder(LocalContext.current)
.data(R.drawable.loader)
.build(),
contentDescription = null,
modifier = modifier,
contentScale = scale
)
}
