package com.app.aiimglarger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 历史记录数据类
 * 记录处理任务的参数和状态
 */
@Entity(tableName = "history_records")
data class HistoryRecord(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val code: String,
    val type: PhotoAIType,                 // 处理类型
    val status: ProcessingStatus,          // 处理状态
    val thumbnailPath: String,             // 缩略图本地路径
    val originalPath: String = "",         // 原始图片本地路径
    val resultUrl: String? = null,         // 结果图片URL
    val scaleRadio: Int? = null,           // 放大倍数
    val createTime: Long = System.currentTimeMillis(),  // 创建时间
    val originalWidth: Int = 0,           // 原始尺寸：宽度
    val originalHeight: Int = 0           // 原始尺寸：高度
)
