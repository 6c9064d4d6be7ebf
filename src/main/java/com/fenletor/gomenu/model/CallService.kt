/*
 * Describes a callable service with Chinese, English and optional Japanese labels, and picks its
 * display label and confirmation text from the default locale's language each time they are read.
 */
package com.fenletor.gomenu.model

import java.util.Locale

/**
 * Default confirmation texts are built from the labels passed before them, so they follow those
 * labels unless given explicitly.
 */
data class CallService (
    val key: String,
    val labelZh: String,
    val labelEn: String,
    val labelJa: String? = null,
    val confirmationDialogZh: String = "確定需要${labelZh}?",
    val confirmationDialogEn: String = "Confirm to ${labelEn}?",
    val confirmationDialogJa: String? = if (labelJa != null) "確認${labelJa}" else null,
    val wearMessage: String
) {
    val label: String
        get() {
            // English comes first, Japanese falls back to labelZh when labelJa is null, and every
            // other language gets labelZh.
            return when {
                (Locale.getDefault().language == Locale.ENGLISH.language) -> labelEn
                (Locale.getDefault().language == Locale.JAPANESE.language) -> (labelJa ?: labelZh)
                else -> labelZh
            }
        }

    val confirmationDialog: String
        get() {
            // For example, if labelJa is null, confirmationDialogJa defaults to null, so a
            // Japanese locale shows confirmationDialogZh.
            return when {
                (Locale.getDefault().language == Locale.ENGLISH.language) -> confirmationDialogEn
                (Locale.getDefault().language == Locale.JAPANESE.language) -> (confirmationDialogJa ?: confirmationDialogZh)
                else -> confirmationDialogZh
            }
        }
}
