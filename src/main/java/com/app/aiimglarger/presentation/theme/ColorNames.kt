package com.app.aiimglarger.presentation.theme

// The same colours under the names other screens import.
val backgroundDark = BackgroundDark
val primaryBlue = PrimaryBlue
val primaryColor = PrimaryBlue
