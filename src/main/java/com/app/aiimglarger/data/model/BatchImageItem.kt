package com.app.aiimglarger.data.model

import android.net.Uri

/**
 * 批量处理中的单张图片
 * @property id 唯一ID
 * @property originalImageUri 原始图片Uri
 * @property name 图片名称
 * @property originalSize 原始尺寸
 * @property status 当前状态
 * @property scale 放大倍数
 * @property outputUri 输出结果Uri
 * @property progress 进度
 * @property errorMessage 错误信息
 * @property isSaved 是否已保存
 * @property isSaving 是否正在保存
 */
data class BatchImageItem(
    val id: String,
    val originalImageUri: Uri,
    val name: String,
    val originalSize: ImageSize,
    val status: BatchStatus = BatchStatus.PENDING,
    val scale: Int = 2,
    val outputUri: Uri? = null,
    val progress: Float = 0f,
    val errorMessage: String? = null,
    val isSaved: Boolean = false,
    val isSaving: Boolean = false,
)
