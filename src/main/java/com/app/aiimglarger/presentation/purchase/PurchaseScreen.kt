/*
 * Shows the Pro products the billing view model offers and lets the user pick one, buy it, or
 * restore earlier purchases. Every value on screen comes from a StateFlow on PurchaseViewModel,
 * collected as Compose state so any change recomposes the screen. Taps go back to the view model:
 * a product card calls selectProduct, the upgrade button calls purchaseProduct with the current
 * Activity, and the restore button calls restorePurchases. A result arriving through purchaseState
 * turns the loading overlay off, and any alertMessage shows in a dialog until it is cleared.
 */
package com.app.aiimglarger.presentation.purchase

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.android.billingclient.api.ProductDetails
import com.app.aiimglarger.R
import com.app.aiimglarger.data.billing.PurchaseState
import com.app.aiimglarger.presentation.theme.PrimaryBlue

/**
 * Price text for a product card: the one-time offer's price if there is one, else the first
 * pricing phase of the first subscription offer, else an empty string, so a product with neither
 * kind of offer shows a blank price line.
 */
private fun ProductDetails.price(): String =
    oneTimePurchaseOfferDetails?.formattedPrice
        ?: subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
        ?: ""

/** Pro products from billing: pick one and buy it, or restore an earlier purchase. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseScreen(
    onBack: () -> Unit,
    viewModel: PurchaseViewModel = hiltViewModel()
) {
    // Safe cast: null when the context is not an Activity, and then the upgrade button does
    // nothing, since purchaseProduct is only called with a non-null activity.
    val activity = LocalContext.current as? Activity
    val products by viewModel.products.collectAsState()
    val purchaseState by viewModel.purchaseState.collectAsState()
    val hasPurchase by viewModel.hasPurchase.collectAsState()
    val credits by viewModel.credits.collectAsState()
    val selectedId by viewModel.selectedProductId.collectAsState()
    val showLoading by viewModel.showLoading.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()

    // A purchase that ended in any way stops the spinner that purchaseProduct left on.
    LaunchedEffect(purchaseState) {
        // Keyed on purchaseState, so this runs again each time the state changes to a different
        // value; Pending counts as an end here, and any other state leaves showLoading as it is.
        when (purchaseState) {
            is PurchaseState.Success, PurchaseState.Cancelled, is PurchaseState.Error,
            PurchaseState.Pending, PurchaseState.AlreadyOwned -> viewModel.dismissLoading()
            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.label_pro_features)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.label_purchase_tagline), color = Color.White)
            Text(stringResource(R.string.label_purchase_description), color = Color.White.copy(alpha = 0.7f))
            Text(
                if (hasPurchase) stringResource(R.string.label_pro_member)
                else "Credits: $credits",
                color = Color.White
            )
            // Shown only when no products arrived and nothing is loading, so the message does not
            // flash up while products are still being fetched.
            if (products.isEmpty() && !showLoading) {
                Text("Purchases are unavailable right now.", color = Color(0xFFFF9F0A))
            }
            // One card per product; the card whose productId equals selectedId gets a blue border,
            // and the rest a transparent one, so only the chosen card shows an outline.
            products.forEach { product ->
                val selected = product.productId == selectedId
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF1C1C1E))
                        .border(2.dp, if (selected) PrimaryBlue else Color.Transparent, RoundedCornerShape(14.dp))
                        .clickable { viewModel.selectProduct(product.productId) }
                        .padding(16.dp)
                ) {
                    Text(product.name, color = Color.White)
                    Text(product.price(), color = Color.White.copy(alpha = 0.7f))
                }
            }
            // Enabled only with a selection and no Pro purchase; even then the click does nothing
            // unless both selectedProduct and the activity are non-null.
            Button(
                onClick = { viewModel.selectedProduct?.let { product -> activity?.let { viewModel.purchaseProduct(it, product) } } },
                enabled = selectedId != null && !hasPurchase,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.btn_upgrade_to_pro)) }
            TextButton(onClick = viewModel::restorePurchases, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.btn_restore))
            }
        }
        // Drawn after the Column inside the same content slot, so the spinner sits on top of the
        // product list while showLoading is true.
        if (showLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }

    // While alertMessage is non-null a dialog shows it; both dismissing and the OK button call
    // clearAlertMessage.
    alertMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearAlertMessage,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::clearAlertMessage) { Text(stringResource(R.string.btn_ok)) } }
        )
    }
}
