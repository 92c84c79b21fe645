// Stands in for the core shopping SDK (and its server), which no registry serves: the shopper for the screens.
package com.evvalor.skipshopper.SkipSDK

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow
import model.SkipShopper

class SkipViewModel : ViewModel() {
    val shopper: StateFlow<SkipShopper?> = SkipSDK.shopper
}
