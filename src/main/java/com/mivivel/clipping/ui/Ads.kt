/*
 * Holds two composables. AdSlot takes an ad unit ID and a modifier but has an empty body, so it
 * draws nothing. SponsorCard lays out a rounded row with a two-line message and a Support pill,
 * and a tap on the pill passes the current context to Sponsor.open.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emplacement de bannière. Rien ici n'affiche de publicité.
 */
@Composable
fun AdSlot(adUnitId: String, modifier: Modifier = Modifier) {
}

/**
 * Carte sponsor qui ouvre la page de soutien.
 */
@Composable
fun SponsorCard(modifier: Modifier = Modifier) {
    // Read here during composition, because the click lambda runs later, outside composition,
    // where LocalContext.current cannot be read.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Clip comes before background so the fill follows the 14.dp corners. The border uses the same
    // shape, and padding comes last so the content sits inside it.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(S1)
            .border(1.dp, Line2, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all width left after the spacer and pill, which pushes
        // the pill to the end.
        Column(Modifier.weight(1f)) {
            Text("❤ RYU-Clipper is free", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Open a quick sponsor page to keep it free.", color = Muted, fontSize = 12.sp)
        }
        Spacer(Modifier.width(10.dp))
        // Clickable sits before padding, so the whole padded pill is the tap area.
        Text(
            "Support",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Teal)
                .clickable { Sponsor.open(context) }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            color = OnTeal,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
