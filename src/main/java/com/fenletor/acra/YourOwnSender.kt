/*
 * Appends the user crash date and stack trace from each ACRA crash report to a per-day text file
 * in GoMenuConfig.LOCAL_LOG_DIR, closing each entry with a line of tildes.
 */
package com.fenletor.acra

import android.util.Log

import com.fenletor.gomenu.core.GoMenuConfig

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar

import org.acra.ReportField
import org.acra.collector.CrashReportData
import org.acra.sender.ReportSender

/**
 * Custom sender to write local log file.
 * The log file will be renewed
 * on daily basis, with format: log_yyyyMMdd.txt
 */
class YourOwnSender : ReportSender {

    /**
     * Separator printed after every report so that entries sharing one daily file can be told
     * apart.
     */
    private val appendBreak = "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
    override fun send(errorContent: CrashReportData) {
        val cal = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyyMMdd")
        // The file name is built from the current local date at send time, so every report sent on
        // the same day ends up in the same file.
        val fileName = "log_${dateFormat.format(cal.time)}.txt"

        val file = File(GoMenuConfig.LOCAL_LOG_DIR, fileName)


        try {
            if (!file.exists()) {
                file.createNewFile()
            }

            // The second argument opens the file in append mode, so reports written earlier that
            // day are kept rather than overwritten.
            val fos = FileOutputStream(file, true)
            val writer = PrintWriter(fos)
            writer.println(errorContent.get(ReportField.USER_CRASH_DATE))
            writer.println(errorContent.get(ReportField.STACK_TRACE))
            writer.println(appendBreak)
            writer.flush()

            writer.close()
            fos.close()
        } catch (e: Exception) {
            // Exception to write log, just skip.
            Log.d("ACRA", "Failed to write log")
        }
    }
}
