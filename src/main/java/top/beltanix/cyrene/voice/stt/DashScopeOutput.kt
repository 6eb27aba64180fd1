/*
 * Gson-mapped output wrapper holding one optional sentence, null when absent.
 */
package top.beltanix.cyrene.voice.stt

import com.google.gson.annotations.SerializedName

data class DashScopeOutput(
    @SerializedName("sentence") val sentence: DashScopeSentence?,
)
