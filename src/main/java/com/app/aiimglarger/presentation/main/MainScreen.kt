/*
 * Builds the app's main screen in Jetpack Compose: a fixed header, a tab content area, and a
 * bottom group that floats over the content. MainScreen keeps the selected tab, the function
 * panel's expanded flag and two history dialog flags as remembered state. It reads purchase
 * status, credits, ad availability and history records from two view models as collected state.
 * Header buttons and home cards report taps upward through lambdas; MainScreen turns a chosen
 * PhotoAIType into a route with getRouteForType and hands it to onNavigate. The header's ad dialog
 * calls showRewardedAd with the current Activity. HomeContent picks a single column or a
 * two-column grid from the screen width, and pads its bottom so the last card clears the floating
 * bars.
 */
package com.app.aiimglarger.presentation.main

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.presentation.MainViewModel
import com.app.aiimglarger.presentation.history.HistoryScreen
import com.app.aiimglarger.presentation.history.HistoryViewModel
import com.app.aiimglarger.presentation.settings.SettingsScreen
import com.app.aiimglarger.presentation.theme.BackgroundDark
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import com.app.aiimglarger.presentation.theme.SystemGray5Dark

/**
 * 广告按钮组件 - 胶囊背景，播放图标 + AD字样（广告可用时高亮为蓝色）
 */
@Composable
private fun AdButton(
    isAdAvailable: Boolean,
    onClick: () -> Unit = {}
) {
    // The Surface adds no color and only shapes the pill. The fill and border drawn by the inner
    // Box form the visible capsule. RoundedCornerShape(50) takes a percentage, so each corner
    // radius is half the 28dp height, which gives fully round ends.
    Surface(
        modifier = Modifier.height(28.dp),
        shape = RoundedCornerShape(50),
        color = Color.Transparent
    ) {
        // Background and border come before clickable, and padding comes last, so the touch area
        // and ripple cover the whole pill including its padding. With isAdAvailable false the
        // clickable is disabled, so taps do nothing and the confirm dialog in the header cannot
        // open.
        Box(
            modifier = Modifier
                .background(
                    brush = if (isAdAvailable) {
                        // Available state: a vertical gradient of two blues, both at 20% alpha, so
                        // the pill is tinted but the header stays visible through it.
                        Brush.verticalGradient(
                            colors = listOf(
                                PrimaryBlue.copy(alpha = 0.2f),
                                Color(0xFF0059FF).copy(alpha = 0.2f)
                            )
                        )
                    } else {
                        // Unavailable state: a faint white gradient that fades from 10% to 5%
                        // alpha, which makes the pill look inactive next to the blue version.
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.1f),
                                Color.White.copy(alpha = 0.05f)
                            )
                        )
                    },
                    shape = RoundedCornerShape(50)
                )
                .border(
                    width = 1.dp,
                    color = if (isAdAvailable) {
                        // The border follows the same rule as the fill: half-alpha blue when an ad
                        // can be shown.
                        PrimaryBlue.copy(alpha = 0.5f)
                    } else {
                        // The border drops to 20% white when no ad is available.
                        Color.White.copy(alpha = 0.2f)
                    },
                    shape = RoundedCornerShape(50)
                )
                .clickable(enabled = isAdAvailable) { onClick() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (isAdAvailable) PrimaryBlue else Color.White.copy(alpha = 0.5f)
                )
                // The label stays at 60% white in both states, so only the icon tint, fill and
                // border show whether an ad is ready.
                Text(
                    text = stringResource(R.string.label_ad),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
    }
}

/**
 * 首页卡片视图 - 多图层（背景图 + 渐变 + 文字）
 *
 * 注意：如果 imageRes 没有对应的 drawable 资源，会显示深灰色占位背景
 */
@Composable
internal fun HomeCardView(
    card: HomeCard,
    onClick: () -> Unit
) {
    // The card keeps a 366:275 ratio, so a 366dp-wide card is 275dp tall, and it scales with the
    // available width. Clip runs before clickable, so the ripple stays inside the rounded corners.
    // The three children paint in order: image, then dark overlay, then text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(366f / 275f)
            .clip(RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
    ) {
        // 第一层：系统图片（背景）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SystemGray5Dark) // 默认占位背景
        ) {
            // The imageRes string is matched exactly against these four keys, which must match the
            // keys set in HomeContent's card list. Any other key yields null, so no drawable is
            // loaded and the SystemGray5Dark fill behind the image stays visible.
            val drawableResId = when (card.imageRes) {
                "enlarge&upscale-image" -> R.drawable.card_enlarge
                "upscale-in-batch" -> R.drawable.card_batch
                "face-retouch" -> R.drawable.card_retouch
                "image-enhancement" -> R.drawable.card_enhance
                else -> null
            }
            
            // Crop scales the drawable to cover the whole card and trims whatever overflows. The
            // card title doubles as the image's accessibility description.
            AsyncImage(
                model = drawableResId,
                contentDescription = card.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        
        // 第二层：渐变遮罩（上透明下黑）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Transparent,
                            BackgroundDark.copy(alpha = 0.85f)
                        ),
                        startY = 0f,
                        endY = Float.POSITIVE_INFINITY
                    )
                )
        )
        
        // 第三层：文字区域（叠加在左下角）
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(20.dp)
        ) {
            // The text sits at the bottom-left, where the overlay above is darkest. That overlay
            // has three evenly spaced stops and an infinite endY, so it spans the full card
            // height: the top half stays transparent, then it darkens to 85% BackgroundDark at the
            // bottom edge.
            Text(
                text = card.title,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // The gap between the 20sp bold title and the 14sp description.
            Spacer(modifier = Modifier.height(8.dp))
            // The description has no line limit, so longer localized text adds lines and the text
            // block grows upward from the bottom padding.
            Text(
                text = card.description,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
        }
    }
}

/**
 * 首页主视图（卡片列表）
 *
 * 自适应布局：
 * - 小屏/竖屏手机（< 600dp）：单列垂直滚动（LazyColumn）
 * - 大屏手机横屏/平板/折叠屏（≥ 600dp）：两列网格布局（LazyVerticalGrid）
 */
@Composable
private fun HomeContent(
    onFunctionSelected: (PhotoAIType) -> Unit,
    isFunctionViewExpanded: Boolean,
    bottomPadding: Dp,
    modifier: Modifier = Modifier
) {
    // Reading LocalConfiguration ties this composable to configuration changes, so rotating or
    // unfolding re-evaluates the layout choice. For example, a width of 400 gives the single
    // column, and a width of 700 gives the grid.
    val configuration = LocalConfiguration.current
    // 注意：不使用 LocalDensity 转换，因为 screenWidthDp 已经是 dp 单位，直接比较即可
    // 判断是否为大屏设备
    // 大屏标准：屏幕宽度 ≥ 600dp（大屏手机/折叠屏/平板）
    val isLargeScreen = configuration.screenWidthDp >= 600
    
    // 本地化字符串（在 Composable 上下文中获取）
    val titleEnlarge = stringResource(R.string.home_card_title_enlarge_upscale)
    // All eight strings are read here because the calculation lambda of remember does not allow
    // composable calls such as stringResource.
    val descEnlarge = stringResource(R.string.home_card_desc_enlarge_upscale)
    val titleBatch = stringResource(R.string.home_card_title_batch_upscale)
    val descBatch = stringResource(R.string.home_card_desc_batch_upscale)
    val titleRetouch = stringResource(R.string.home_card_title_face_retouch)
    val descRetouch = stringResource(R.string.home_card_desc_face_retouch)
    val titleEnhance = stringResource(R.string.home_card_title_image_enhancement)
    val descEnhance = stringResource(R.string.home_card_desc_image_enhancement)
    
    // 首页卡片数据
    val cards = remember {
        // remember has no keys, so this list keeps the strings captured on the first composition
        // of this call site. List order is display order. Each imageRes must be one of the keys
        // handled in HomeCardView, and each functionType is later turned into a route by
        // getRouteForType.
        listOf(
            HomeCard(
                title = titleEnlarge,
                description = descEnlarge,
                imageRes = "enlarge&upscale-image",
                functionType = PhotoAIType.ENLARGER
            ),
            HomeCard(
                title = titleBatch,
                description = descBatch,
                imageRes = "upscale-in-batch",
                functionType = PhotoAIType.BATCH_UPSCALE
            ),
            HomeCard(
                title = titleRetouch,
                description = descRetouch,
                imageRes = "face-retouch",
                functionType = PhotoAIType.RETOUCH
            ),
            HomeCard(
                title = titleEnhance,
                description = descEnhance,
                imageRes = "image-enhancement",
                functionType = PhotoAIType.ENHANCE
            )
        )
    }
    
    // 底部额外空间 = 30或120（FunctionView 展开时更大）
    val extraBottom = if (isFunctionViewExpanded) 120.dp else 30.dp
    // 底部留白：Tab栏高度 + 额外空间 + 系统导航栏 + 16dp，避免内容被底部栏遮挡
    val contentBottomPadding = 54.dp + extraBottom + bottomPadding + 16.dp
    
    // Both branches share the same top and bottom padding and the same click wiring. For example,
    // with a 24dp navigation bar the bottom padding is 54 + 30 + 24 + 16 = 124dp while the panel
    // is collapsed, and 54 + 120 + 24 + 16 = 214dp while it is expanded.
    if (isLargeScreen) {
        // 大屏手机横屏/平板：两列网格布局
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = 12.dp,
                bottom = contentBottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            userScrollEnabled = true
        ) {
            // Items are addressed by index with no stable keys, so each grid cell is identified by
            // its position in cards. The click lambda captures that card's functionType.
            items(cards.size) { index ->
                val card = cards[index]
                HomeCardView(
                    card = card,
                    onClick = { onFunctionSelected(card.functionType) }
                )
            }
        }
    } else {
        // 小屏/竖屏手机：单列垂直滚动
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = 12.dp,
                bottom = contentBottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            userScrollEnabled = true
        ) {
            // The column sets only vertical spacing. Horizontal inset comes from the modifier
            // passed by MainScreen, which adds 12dp on each side.
            items(cards.size) { index ->
                val card = cards[index]
                HomeCardView(
                    card = card,
                    onClick = { onFunctionSelected(card.functionType) }
                )
            }
        }
    }
}

/**
 * iOS风格顶部导航栏
 * - 高度：44dp
 * - 左侧：标题（32sp，白色）
 * - 右侧：根据Tab显示不同内容
 */
@Composable
private fun IOSStyleHeader(
    tab: TabItem,
    onHelpClick: () -> Unit = {},
    onDeleteClick: () -> Unit = {},
    showDelete: Boolean = false,
    onProClick: () -> Unit = {},
    isPro: Boolean = false,
    credits: Int = 0,
    isAdAvailable: Boolean = false,
    onAdConfirm: () -> Unit = {}
) {
    // The confirm flag lives inside the header, so MainScreen never sees the dialog. It only
    // receives onAdConfirm after the user accepts.
    var showAdConfirmDialog by remember { mutableStateOf(false) }

    // 广告确认弹框
    if (showAdConfirmDialog) {
        // Dismissing by tapping outside, pressing back or pressing cancel only clears the flag.
        // onAdConfirm runs only from the confirm button.
        AlertDialog(
            onDismissRequest = { showAdConfirmDialog = false },
            title = { Text(stringResource(R.string.dialog_title_earn_free_credit)) },
            text = { Text(stringResource(R.string.dialog_msg_earn_free_credit)) },
            confirmButton = {
                TextButton(onClick = {
                    showAdConfirmDialog = false
                    onAdConfirm()
                }) {
                    // The flag is cleared before onAdConfirm runs, so the dialog leaves on the
                    // next recomposition whatever the callback then does.
                    Text(stringResource(R.string.btn_watch_ad))
                }
            },
            dismissButton = {
                TextButton(onClick = { showAdConfirmDialog = false }) {
                    Text(stringResource(R.string.btn_cancel))
                }
            }
        )
    }

    // The header is a fixed 44dp strip with an opaque BackgroundDark fill. The 32sp title has to
    // fit within that height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(BackgroundDark)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧：动态标题（根据tab切换）
            val titleText = when (tab) {
                // The title follows the selected tab. The when lists every TabItem value handled
                // by the right-hand side below.
                TabItem.HOME -> "AI Enlarger"
                TabItem.HISTORY -> "History"
                TabItem.SETTINGS -> "Settings"
            }
            // SemiBold 32sp overrides the size and weight of headlineMedium. The rest of the theme
            // style still applies.
            Text(
                text = titleText,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = 32.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            
            // The weighted spacer takes all free width, which pushes the right-hand controls to
            // the end edge for every tab.
            Spacer(modifier = Modifier.weight(1f))
            
            // 右侧：根据Tab显示不同内容
            when (tab) {
                // This when over TabItem has no else branch, so a new tab value will not compile
                // until it is handled here and in the title above.
                TabItem.HOME, TabItem.SETTINGS -> {
                    // 首页和设置页面显示Pro按钮和广告按钮
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Pro pill appears on both home and settings whatever the purchase
                        // state. Its contents switch between credits and "Pro" inside
                        // ProStatusButton.
                        ProStatusButton(
                            isPro = isPro,
                            credits = credits,
                            onClick = onProClick
                        )
                        // 仅非Pro用户显示广告按钮
                        if (!isPro) {
                            // Tapping the ad pill only opens the local confirm dialog. Because
                            // AdButton disables its clickable when no ad is available, the dialog
                            // opens only while isAdAvailable is true.
                            AdButton(
                                isAdAvailable = isAdAvailable,
                                onClick = { showAdConfirmDialog = true }
                            )
                        }
                    }
                }
                // The history tab swaps the Pro and ad pills for a help icon and an optional
                // delete icon, spaced 12dp apart instead of 8dp.
                TabItem.HISTORY -> {
                    // Both icons only raise flags owned by MainScreen. The dialogs they open are
                    // drawn there, not in this header.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 问号按钮
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .clickable(onClick = onHelpClick),
                            contentAlignment = Alignment.Center
                        ) {
                            // The 32dp circular box gives a larger touch target than the 22dp
                            // icon. Clipping before clickable keeps the ripple round.
                            Icon(
                                imageVector = Icons.Outlined.HelpOutline,
                                contentDescription = stringResource(R.string.settings_help),
                                modifier = Modifier.size(22.dp),
                                tint = Color.White.copy(alpha = 0.6f)
                            )
                        }
                        
                        // 删除按钮（仅在有内容时显示）
                        if (showDelete) {
                            // showDelete comes from MainScreen and is true only while the history
                            // list is non-empty. Tapping here opens a confirmation dialog and
                            // deletes nothing directly.
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .clickable(onClick = onDeleteClick),
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon is 20dp against the help icon's 22dp, inside the same
                                // 32dp target.
                                Icon(
                                    imageVector = Icons.Outlined.Delete,
                                    contentDescription = stringResource(R.string.btn_delete_all),
                                    modifier = Modifier.size(20.dp),
                                    tint = Color.White.copy(alpha = 0.6f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pro状态按钮 - 金色渐变胶囊背景，金色星星图标（未订阅显示余额，已订阅显示Pro）
 */
@Composable
private fun ProStatusButton(
    isPro: Boolean,
    credits: Int,
    onClick: () -> Unit = {}
) {
    // Same pill construction as AdButton: a transparent Surface for the shape, with a gradient
    // fill and border on the inner Box. The colors here are fixed gold tones with no state change.
    Surface(
        modifier = Modifier.height(28.dp),
        shape = RoundedCornerShape(50),
        color = Color.Transparent
    ) {
        // Unlike AdButton, the clickable here is never disabled, so Pro and non-Pro users alike
        // can open the purchase route.
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFFFD700).copy(alpha = 0.2f),
                            Color(0xFFFFA500).copy(alpha = 0.2f)
                        )
                    ),
                    shape = RoundedCornerShape(50)
                )
                .border(
                    width = 1.dp,
                    color = Color(0xFFFFD700).copy(alpha = 0.5f),
                    shape = RoundedCornerShape(50)
                )
                .clickable { onClick() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 已订阅：实心星，未订阅：空心星
                val icon = if (isPro) Icons.Filled.Star else Icons.Outlined.StarBorder
                // The star is tinted gold in both states. Only its filled or outlined shape
                // changes with isPro.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFFFFD700)
                )
                // Non-Pro users see their credit count, for example credits = 3 shows "3" in 60%
                // white. Pro users see "Pro" in full white, and credits is ignored.
                Text(
                    text = if (isPro) "Pro" else credits.toString(),
                    color = if (isPro) Color.White else Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
    }
}

/**
 * 主屏幕
 *
 * - 顶部：iOS风格导航栏
 * - 中间：根据选中的Tab显示对应内容
 * - 底部：FunctionView 面板（仅首页）+ Tab栏，浮动在内容之上
 */
@Composable
fun MainScreen(
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
    mainViewModel: MainViewModel = hiltViewModel(),
    historyViewModel: HistoryViewModel = hiltViewModel()
) {
    // The selected tab and the panel flag use plain remember, so they are kept across
    // recompositions but start again at HOME and collapsed whenever this composition is created
    // anew.
    var selectedTab by remember { mutableStateOf(TabItem.HOME) }
    // One flag feeds two readers: FunctionViewPanel toggles it, and HomeContent reads it to widen
    // its bottom padding from 30dp to 120dp extra.
    var isFunctionViewExpanded by remember { mutableStateOf(false) }
    // The records here are used only to decide whether the header shows the delete icon. The same
    // historyViewModel instance is passed to HistoryScreen and used by the delete-all dialog.
    val historyRecords by historyViewModel.filteredRecords.collectAsState()
    // Each collected value recomposes the header when its flow emits, updating the Pro pill, the
    // credit count and the ad pill's state.
    val hasPurchase by mainViewModel.hasPurchase.collectAsState()
    val credits by mainViewModel.credits.collectAsState()
    val isAdAvailable by mainViewModel.isAdAvailable.collectAsState()
    val context = LocalContext.current
    // The safe cast yields null when the context is not an Activity. In that case confirming the
    // ad dialog does nothing, because onAdConfirm runs only through activity?.let.
    val activity = context as? Activity

    // History页面相关状态
    var showHistoryHelpDialog by remember { mutableStateOf(false) }
    // Kept as a MutableState object instead of a delegated property, so reads and writes go
    // through .value. It behaves the same for recomposition.
    val showHistoryDeleteAllDialog = remember { mutableStateOf(false) }

    // The outer Box pads only for the status bar, so the navigation bar inset is measured here and
    // handed to the home list, the panel and the tab bar. Each of them pads itself.
    val systemBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Children of this Box stack in order: the content column fills the area, the bottom bar group
    // is drawn over it aligned to the bottom edge, and the two dialogs are placed last.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        // 主内容列：顶部导航栏 + Tab内容区
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // 顶部导航栏
            IOSStyleHeader(
                tab = selectedTab,
                onHelpClick = { showHistoryHelpDialog = true },
                onDeleteClick = { showHistoryDeleteAllDialog.value = true },
                showDelete = historyRecords.isNotEmpty(),
                onProClick = {
                    Log.d("MainScreen", "点击Pro按钮，导航到purchase")
                    onNavigate("purchase")
                },
                isPro = hasPurchase,
                credits = credits,
                isAdAvailable = isAdAvailable,
                onAdConfirm = {
                    activity?.let {
                        // The rewarded ad flow is started by the view model and needs the Activity
                        // as its host.
                        mainViewModel.showRewardedAd(it)
                    }
                }
            )

            // Tab内容区：根据选中的Tab显示对应内容
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Only the selected tab's content is in composition at a time. Switching tabs
                // removes the previous tab's composables, while the hoisted view models and the
                // state above survive.
                when (selectedTab) {
                    TabItem.HOME -> {
                        // Home card taps are logged, converted to a route with getRouteForType,
                        // and passed to onNavigate. This is the same path the function panel uses
                        // below.
                        HomeContent(
                            onFunctionSelected = { type ->
                                Log.d("MainScreen", "功能按钮点击: $type")
                                onNavigate(getRouteForType(type))
                            },
                            isFunctionViewExpanded = isFunctionViewExpanded,
                            bottomPadding = systemBottomPadding,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    TabItem.HISTORY -> {
                        // History navigation passes its route string straight through to
                        // onNavigate, with no mapping here.
                        HistoryScreen(
                            viewModel = historyViewModel,
                            onNavigateToEditor = { route -> onNavigate(route) }
                        )
                    }
                    TabItem.SETTINGS -> {
                        // Settings reaches the same "purchase" route as the header's Pro pill.
                        SettingsScreen(onNavigateToPurchase = { onNavigate("purchase") })
                    }
                }
            }
        }

        // 底部栏组：FunctionView（仅首页显示）+ Tab 导航栏
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        ) {
            // FunctionView 面板（仅首页显示）
            if (selectedTab == TabItem.HOME) {
                // The panel exists only on the home tab. Its toggle flips isFunctionViewExpanded,
                // and HomeContent reads that flag to reserve extra bottom space for the taller
                // panel.
                FunctionViewPanel(
                    isFunctionViewExpanded = isFunctionViewExpanded,
                    onFunctionSelected = { type ->
                        Log.d("MainScreen", "FunctionView按钮点击: $type")
                        onNavigate(getRouteForType(type))
                    },
                    onExpandToggle = { isFunctionViewExpanded = !isFunctionViewExpanded },
                    bottomPadding = systemBottomPadding
                )
            }

            // 底部 Tab 栏
            CustomTabBar(
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it },
                bottomPadding = systemBottomPadding
            )
        }
        
        // History Help对话框
        if (showHistoryHelpDialog) {
            // Opened by the history help icon. It shows two stacked messages on a fixed dark
            // container, and any dismissal clears the flag.
            AlertDialog(
                onDismissRequest = { showHistoryHelpDialog = false },
                title = {
                    Text(
                        text = stringResource(R.string.dialog_title_history_records),
                        color = Color.White
                    )
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.dialog_msg_history_info),
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = stringResource(R.string.history_help_instruction_2),
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { showHistoryHelpDialog = false }) {
                        Text(stringResource(R.string.btn_ok), color = PrimaryBlue)
                    }
                },
                containerColor = Color(0xFF1C1C1E)
            )
        }
        
        // History Delete All对话框
        if (showHistoryDeleteAllDialog.value) {
            // Confirming calls deleteAllRecords and then closes the dialog. Once the collected
            // records become empty, showDelete turns false and the trash icon leaves the header.
            AlertDialog(
                onDismissRequest = { showHistoryDeleteAllDialog.value = false },
                title = {
                    Text(
                        text = stringResource(R.string.dialog_title_delete_all),
                        color = Color.White
                    )
                },
                text = {
                    Text(
                        text = stringResource(R.string.dialog_msg_delete_all_history),
                        color = Color.White.copy(alpha = 0.7f)
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        historyViewModel.deleteAllRecords()
                        showHistoryDeleteAllDialog.value = false
                    }) {
                        // Confirm and cancel both clear the flag, but only the confirm button
                        // deletes anything.
                        Text(stringResource(R.string.btn_delete_all))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showHistoryDeleteAllDialog.value = false }) {
                        Text(stringResource(R.string.btn_cancel))
                    }
                },
                containerColor = Color(0xFF1C1C1E)
            )
        }
    }
}

/**
 * Maps a function type to the route string given to onNavigate. For example, RETOUCH becomes
 * "beauty" and ENHANCE becomes "adjust". Any PhotoAIType not listed falls through the else branch
 * to "enlarge", the same route as ENLARGER.
 */
private fun getRouteForType(type: PhotoAIType): String {
    return when (type) {
        PhotoAIType.ENLARGER -> "enlarge"
        PhotoAIType.BATCH_UPSCALE -> "batch_upscale"
        PhotoAIType.RETOUCH -> "beauty"
        PhotoAIType.ENHANCE -> "adjust"
        PhotoAIType.FILTER -> "filter"
        else -> "enlarge"
    }
}
