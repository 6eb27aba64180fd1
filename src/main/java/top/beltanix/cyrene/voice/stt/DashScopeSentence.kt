/*
 * Holds one recognised sentence as Gson reads it from a server result message; every field is
 * nullable because any key may be missing from the JSON.
 */
package top.beltanix.cyrene.voice.stt

import com.google.gson.annotations.SerializedName

data class DashScopeSentence(
    @SerializedName("text") val text: String?,
    @SerializedName("sentence_end") val sentenceEnd: Boolean?,
    @SerializedName("sentence_id") val sentenceId: Int?,
    @SerializedName("begin_time") val beginTime: Long?,
    @SerializedName("end_time") val endTime: Long?,
    @SerializedName("words") val words: List<Map<String, Any>>?,
    @SerializedName("emo_tag") val emoTag: String?
)
