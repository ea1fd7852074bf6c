/*
 * Keeps the history list in step with the repository's record flow, which is collected into
 * _allRecords when the ViewModel is created. filteredRecords recomputes whenever the list or the
 * type filter changes. refreshHistory checks the latest snapshot before asking the server for
 * updates, so it does nothing before the first emission arrives.
 */
package com.app.aiimglarger.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.repository.HistoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 处理历史记录页面逻辑
 */
@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val historyRepository: HistoryRepository
) : ViewModel() {
    
    /**
     * Starts empty, and each emission from getAllRecords replaces it wholesale.
     */
    private val _allRecords = MutableStateFlow<List<HistoryRecord>>(emptyList())
    val allRecords: StateFlow<List<HistoryRecord>> = _allRecords.asStateFlow()
    
    private val _currentFilter = MutableStateFlow(PhotoAIType.ALL)
    val currentFilter: StateFlow<PhotoAIType> = _currentFilter.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * 仅当存在 6 小时内仍在等待或处理中的记录时，才从服务器刷新
     */
    fun refreshHistory() {
        val now = System.currentTimeMillis()
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, so a record still PROCESSING after 7 hours falls
        // outside the window and does not trigger a refresh.
        val hasRecentPending = _allRecords.value.any {
            (it.status == ProcessingStatus.WAITING || it.status == ProcessingStatus.PROCESSING) &&
            now - it.createTime <= 6 * 60 * 60 * 1000L
        }
        if (!hasRecentPending) return

        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                historyRepository.refreshFromServer()
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Eagerly starts filtering at construction rather than when a collector appears. An ALL filter
     * passes the list through unfiltered.
     */
    val filteredRecords: StateFlow<List<HistoryRecord>> = combine(
        _allRecords,
        _currentFilter
    ) { records, filter ->
        if (filter == PhotoAIType.ALL) {
            records
        } else {
            records.filter { it.type == filter }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )
    
    init {
        loadRecords()
    }
    
    /**
     * collect suspends for as long as the flow stays active, so it runs in viewModelScope and
     * stops when the ViewModel is cleared.
     */
    private fun loadRecords() {
        viewModelScope.launch {
            historyRepository.getAllRecords().collect { records ->
                _allRecords.value = records
            }
        }
    }
    
    /**
     * 设置当前筛选条件
     */
    fun setFilter(type: PhotoAIType) {
        _currentFilter.value = type
    }
    
    /**
     * 删除单条记录
     */
    fun deleteRecord(record: HistoryRecord) {
        viewModelScope.launch {
            historyRepository.deleteRecord(record)
        }
    }
    
    /**
     * 删除全部记录
     */
    fun deleteAllRecords() {
        viewModelScope.launch {
            historyRepository.deleteAllRecords()
        }
    }
}
