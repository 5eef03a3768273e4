/*
 * Draws a fixed illustration by stacking 96 SVG pieces from a private list, each at a hard-coded
 * position and size inside one 318.091 by 290 dp box. The list is the only data source:
 * FadeArtwork walks it in order and hands each entry's file name and geometry to MessageFlowAsset,
 * so list order decides which piece paints over which. Apart from the modifier, the only input is
 * active, and it changes only which file the last entry shows, never any position. The whole stack
 * is dimmed to 80 percent opacity together.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/**
 * Each entry gives a file name, then x and y offsets, then width and height, all read as dp from
 * the box's top-left corner. Later entries are drawn over earlier ones, so reordering entries
 * changes the picture. The coordinates are sized to the box: decac.svg starts at x 0 with width
 * 318.091, exactly the box width, and 39254.svg sits at y 0 on the top edge. The values are
 * absolute, so changing the box size does not rescale the pieces.
 */
private val fadeLayers = listOf(
    ArtworkLayer("7b9e0.svg", 221.23228f, 102.66f, 83.08537f, 33.321f),
    ArtworkLayer("24070.svg", 239.4271f, 108.431f, 56.84286f, 20.068f),
    ArtworkLayer("53345.svg", 26.65603f, 48.691f, 83.05356f, 21.953f),
    ArtworkLayer("e217c.svg", 44.81902f, 54.752f, 52.26235f, 8.41f),
    ArtworkLayer("0a3d3.svg", 278.5841f, 151.293f, 28.81904f, 28.826f),
    ArtworkLayer("1f1bf.svg", 2.35387f, 76.009f, 25.73356f, 25.752f),
    ArtworkLayer("f346c.svg", 43.92837f, 114.869f, 38.87072f, 34.22f),
    ArtworkLayer("f3b25.svg", 292.8664f, 70.905f, 22.83893f, 20.184f),
    ArtworkLayer("ddc13.svg", 3.40357f, 242.991f, 311.2202f, 40.107f),
    ArtworkLayer("decac.svg", 0f, 217.529f, 318.091f, 0.754f),
    ArtworkLayer("e3f38.svg", 105.76526f, 224.01903f, 106.46506f, 11.11893f),
    ArtworkLayer("4a877.svg", 109.20064f, 87.232f, 99.68972f, 28.623f),
    ArtworkLayer("76f87.svg", 114.41733f, 92.162f, 80.85873f, 18.154f),
    ArtworkLayer("64865.svg", 109.20064f, 154.918f, 99.68972f, 28.71f),
    ArtworkLayer("8b043.svg", 114.41733f, 159.906f, 80.85873f, 18.183f),
    ArtworkLayer("a0526.svg", 122.97398f, 67.164f, 80.69969f, 9.309f),
    ArtworkLayer("fe2ef.svg", 109.20064f, 122.902f, 99.68972f, 25.288f),
    ArtworkLayer("0ff80.svg", 122.97398f, 127.281f, 79.80903f, 15.225f),
    ArtworkLayer("39254.svg", 271.90417f, 0f, 34.6083f, 34.539f),
    ArtworkLayer("f4f33.svg", 11.5467f, 110.49f, 26.68783f, 26.709f),
    ArtworkLayer("678f1.svg", 265.09705f, 99.644f, 25.25643f, 25.201f),
    ArtworkLayer("5d517.svg", 44.85083f, 70.673f, 34.73554f, 36.482f),
    ArtworkLayer("2838f.svg", 194.22636f, 193.372f, 51.94426f, 68.324f),
    ArtworkLayer("8836c.svg", 205.96391f, 94.888f, 68.67585f, 143.637f),
    ArtworkLayer("0c4f9.svg", 213.15279f, 209.67f, 18.8628f, 22.533f),
    ArtworkLayer("0212d.svg", 215.53847f, 98.832f, 30.56855f, 110.345f),
    ArtworkLayer("405bd.svg", 222.21837f, 94.888f, 21.37572f, 71.224f),
    ArtworkLayer("40774.svg", 232.90623f, 226.78f, 56.46115f, 44.863f),
    ArtworkLayer("dc2d7.svg", 205.07327f, 94.83f, 64.03172f, 160.196f),
    ArtworkLayer("1c382.svg", 233.09708f, 41.412f, 58.43332f, 43.152f),
    ArtworkLayer("727df.svg", 231.69748f, 46.11f, 41.63811f, 39.208f),
    ArtworkLayer("a3cd2.svg", 204.40527f, 45.588f, 48.06355f, 60.871f),
    ArtworkLayer("0efa9.svg", 205.26411f, 86.391f, 46.34586f, 14.761f),
    ArtworkLayer("9206f.svg", 221.93208f, 50.924f, 60.21463f, 46.661f),
    ArtworkLayer("e8b89.svg", 267.8008f, 54.984f, 35.08544f, 32.509f),
    ArtworkLayer("5b937.svg", 280.17456f, 44.486f, 26.9105f, 23.403f),
    ArtworkLayer("8fa6c.svg", 279.25208f, 44.109f, 26.94231f, 23.403f),
    ArtworkLayer("37f6c.svg", 299.41907f, 46.255f, 1.3996f, 0.551f),
    ArtworkLayer("0cebd.svg", 280.3018f, 44.747f, 24.90653f, 22.04f),
    ArtworkLayer("ec95f.svg", 292.96182f, 44.747f, 12.2465f, 5.771f),
    ArtworkLayer("26484.svg", 294.39322f, 46.11f, 9.38368f, 3.509f),
    ArtworkLayer("0c077.svg", 296.52444f, 45.646f, 0.3499f, 0.23246f),
    ArtworkLayer("ee00c.svg", 295.09302f, 45.211f, 1.17694f, 0.435f),
    ArtworkLayer("484ce.svg", 303.37558f, 47.79269f, 1.48973f, 0.95562f),
    ArtworkLayer("e7bbe.svg", 281.3833f, 62.466f, 9.4473f, 3.567f),
    ArtworkLayer("eafa0.svg", 297.95584f, 47.357f, 2.16302f, 0.957f),
    ArtworkLayer("b1ec3.svg", 288.57217f, 52.171f, 9.38368f, 4.988f),
    ArtworkLayer("22e41.svg", 289.30377f, 52.693f, 7.88866f, 3.422f),
    ArtworkLayer("5cfe5.svg", 284.5324f, 57.246f, 9.41549f, 4.93f),
    ArtworkLayer("d5de0.svg", 285.2958f, 57.768f, 7.95228f, 3.422f),
    ArtworkLayer("7e9e8.svg", 291.8803f, 48.546f, 9.92444f, 4.379f),
    ArtworkLayer("0110a.svg", 293.3435f, 48.981f, 7.57057f, 3.19f),
    ArtworkLayer("acb83.svg", 290.60794f, 50.576f, 9.54273f, 3.944f),
    ArtworkLayer("58c27.svg", 292.03934f, 51.098f, 7.3479f, 2.523f),
    ArtworkLayer("452a7.svg", 286.59998f, 55.129f, 9.98806f, 4.466f),
    ArtworkLayer("867cf.svg", 288.09503f, 55.564f, 7.72961f, 3.19f),
    ArtworkLayer("11260.svg", 282.87833f, 60.204f, 9.70178f, 4.147f),
    ArtworkLayer("134ef.svg", 284.30975f, 60.639f, 7.57057f, 2.958f),
    ArtworkLayer("f1e24.svg", 269.67755f, 58.29f, 25.09738f, 15.631f),
    ArtworkLayer("58372.svg", 270.8227f, 65.279f, 9.0974f, 5.713f),
    ArtworkLayer("116eb.svg", 221.80486f, 49.967f, 52.23054f, 48.72f),
    ArtworkLayer("c8819.svg", 227.75316f, 36.801f, 13.42344f, 17.255f),
    ArtworkLayer("bfe54.svg", 231.31578f, 19.459f, 18.163f, 26.39f),
    ArtworkLayer("21b97.svg", 240.44499f, 31.784f, 1.7495f, 2.813f),
    ArtworkLayer("6f2d3.svg", 246.32967f, 32.567f, 1.78131f, 2.784f),
    ArtworkLayer("d0de6.svg", 240.06328f, 28.971f, 2.73558f, 1.537f),
    ArtworkLayer("27e63.svg", 246.45691f, 29.696f, 2.60835f, 1.769f),
    ArtworkLayer("b036a.svg", 240.5404f, 39.469f, 1.55865f, 0.899f),
    ArtworkLayer("26981.svg", 241.62192f, 29.638f, 4.5487f, 9.193f),
    ArtworkLayer("5e1c7.svg", 241.2084f, 37.323f, 2.67196f, 2.03f),
    ArtworkLayer("edab3.svg", 230.48874f, 16.675f, 23.0616f, 16.501f),
    ArtworkLayer("03697.svg", 229.37543f, 29.406f, 4.45327f, 7.598f),
    ArtworkLayer("bd384.svg", 226.76707f, 48.285f, 12.50098f, 8.439f),
    ArtworkLayer("6f585.svg", 10.05168f, 148.219f, 42.59238f, 61.045f),
    ArtworkLayer("e9d98.svg", 61.93232f, 157.412f, 21.12124f, 23.925f),
    ArtworkLayer("ebd52.svg", 29.51884f, 162.748f, 56.65201f, 59.653f),
    ArtworkLayer("7cfcc.svg", 28.75543f, 179.046f, 19.33993f, 23.345f),
    ArtworkLayer("4c0e8.svg", 28.78724f, 179.829f, 18.92641f, 22.33f),
    ArtworkLayer("564a8.svg", 34.83096f, 189.805f, 10.24253f, 8.961f),
    ArtworkLayer("cf2c7.svg", 16.4135f, 237.162f, 61.48699f, 52.867f),
    ArtworkLayer("9c35c.svg", 18.54471f, 207.292f, 108.53265f, 67.425f),
    ArtworkLayer("1a065.svg", 94.0277f, 241.628f, 85.59829f, 37.845f),
    ArtworkLayer("b1b6a.svg", 5.88468f, 205.494f, 141.9322f, 63.394f),
    ArtworkLayer("2e67d.svg", 6.80715f, 178.06f, 42.87867f, 49.648f),
    ArtworkLayer("8d1e3.svg", 5.40755f, 180.525f, 79.55456f, 50.866f),
    ArtworkLayer("f8b4f.svg", 9.38368f, 179.162f, 16.95425f, 22.098f),
    ArtworkLayer("7131e.svg", 11.48309f, 195.721f, 13.26439f, 2.668f),
    ArtworkLayer("1a275.svg", 23.63416f, 190.385f, 3.08548f, 11.02f),
    ArtworkLayer("f34a3.svg", 23.88863f, 167.098f, 9.73358f, 18.328f),
    ArtworkLayer("56b6c.svg", 19.78526f, 148.248f, 13.2962f, 16.82f),
    ArtworkLayer("b4650.svg", 22.52084f, 149.06f, 20.73953f, 26.738f),
    ArtworkLayer("53ce6.svg", 32.25443f, 159.558f, 9.70178f, 11.194f),
    ArtworkLayer("58c9c.svg", 20.80315f, 148.509f, 22.52084f, 16.849f),
    ArtworkLayer("616c0.svg", 20.19878f, 163.038f, 5.31212f, 7.018f),
    ArtworkLayer("7ebfe.svg", 123f, 17f, 64f, 64f)
)

/**
 * Only the 7ebfe.svg entry reacts to active. With the default false, every entry shows its own
 * file. When the caller sets the flag to true, Compose recomposes and that one piece shows
 * 52ee8.svg at the same 123, 17 offset and 64 by 64 size. The caller's modifier comes first in the
 * chain, so any size constraint passed in limits the fixed width and height that follow.
 */
@Composable
fun FadeArtwork(modifier: Modifier = Modifier, active: Boolean = false) {
    // TopStart alignment places every child at the box corner before its offset is applied, which
    // is what makes the list's x and y absolute. The alpha is set on the Box rather than on each
    // piece, so the layers fade as one group and overlapping pieces keep their look relative to
    // each other.
    Box(
        modifier = modifier
            .width(318.091.dp)
            .height(290.dp)
            .alpha(0.8f),
        contentAlignment = Alignment.TopStart
    ) {
        // For each layer, offset moves the drawn piece without shifting the layout of its
        // siblings, and size forces the exact listed dimensions whatever the asset would measure
        // on its own. For example, the last entry spans x 123 to 187 and y 17 to 81 dp, near the
        // horizontal middle of the box, and it is drawn above every earlier layer.
        fadeLayers.forEach { layer ->
            // When active, the "7ebfe.svg" layer is swapped for "52ee8.svg"
            MessageFlowAsset(
                file = if (active && layer.asset == "7ebfe.svg") "52ee8.svg" else layer.asset,
                null,
                modifier = Modifier
                    .offset(layer.x.dp, layer.y.dp)
                    .size(layer.width.dp, layer.height.dp)
            )
        }
    }
}
