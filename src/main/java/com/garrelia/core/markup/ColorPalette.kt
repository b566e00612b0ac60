package com.garrelia.core.markup

// 36-color swatch palette (hex strings).
val palette = listOf(
    "#000000", "#3A3A3C", "#636366", "#8E8E93", "#C7C7CC", "#FFFFFF",   // grayscale
    "#7A1E1E", "#D62C1F", "#FF6B5E", "#FF9F0A", "#FFD60A", "#FFF1A8",   // reds/oranges/yellows
    "#1E5E2E", "#1E8E3E", "#34C759", "#7CF07A", "#00C7BE", "#A8F0E8",   // greens/teal
    "#0A3D91", "#0A5BD8", "#0A84FF", "#64D2FF", "#B8E8FF", "#5E5CE6",   // blues
    "#4B2C7A", "#8E44AD", "#BF5AF2", "#FF2D92", "#FF8FC8", "#FFC2D9",   // purples/pinks
    "#5C3D1E", "#A2845E", "#D2B48C", "#E8D5B5", "#FFB000", "#FF7A00"    // browns/extras
)
