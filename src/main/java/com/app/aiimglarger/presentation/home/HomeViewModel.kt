package com.app.aiimglarger.presentation.home

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** View model of the home feature list; it holds no state. */
@HiltViewModel
class HomeViewModel @Inject constructor() : ViewModel()
