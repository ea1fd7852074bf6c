package com.app.aiimglarger.presentation.enlarge

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.data.model.ScaleOption

// Row of scale option buttons; the 8x option shows a Pro badge for non-premium users.
@Composable
private fun ScaleSelection(
    selectedScale: ScaleOption,
    onScaleChange: (ScaleOption) -> Unit,
    enabled: Boolean,
    isPremium: Boolean = false
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // One button per enum constant, in declaration order. Each takes weight(1f), so the
        // buttons split the row width equally after the 12dp gaps.
        ScaleOption.values().forEach { option ->
            ScaleButton(
                option = option,
                isSelected = selectedScale == option,
                onClick = { onScaleChange(option) },
                enabled = enabled,
                showPro = option == ScaleOption.SCALE_8X && !isPremium,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun ScaleButton(
    option: ScaleOption,
    isSelected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    showPro: Boolean = false,
    modifier: Modifier = Modifier
) {
    val backgroundColor = Color.White.copy(alpha = if (isSelected) 0.1f else 0.04f)
    val borderColor = if (isSelected) Color.White else Color.White.copy(alpha = 0.16f)
    val textColor = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f)

    // The outer Box takes the caller's weight modifier and holds the badge, so TopEnd lines up
    // with the button's corner.
    Box(
        modifier = modifier
    ) {
        // Clip comes before background and clickable, so the fill and the press ripple both follow
        // the 16dp rounded corners instead of the square bounds.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(backgroundColor)
                .border(2.dp, borderColor, RoundedCornerShape(16.dp))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = option.displayName,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 16.sp
                ),
                color = textColor
            )
        }
        // Pro badge overlay
        if (showPro) {
            // The badge is shifted 6dp right and 7dp up so it overhangs the button's top-right
            // corner. Only the inner Box is clipped, so the outer Box lets the overhang show.
            // RoundedCornerShape(50) means 50 percent corners, which makes a pill.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 6.dp, y = (-7).dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                Text(
                    text = "Pro",
                    color = Color.Black,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
