/*
 * Turns a detected numeric WM code into effect data. The constructor parses assets/wms.json with
 * Moshi into a table of string lists, and detect looks up the code. It reads the first string as
 * the effect type and builds the matching data object from the strings after it. An unknown type
 * gives null, and a code equal to the previous one gives no callback.
 */
package com.rentetix.jsf

import android.content.Context

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class WMController(context: Context) {

    /**
     * Becomes an empty table if parsing yields null.
     */
    private var wms = WMModel()
    /**
     * -1 marks that no code has been seen yet.
     */
    private var lastDetectedWM = -1L

    init {
        val jsonString = context.assets.open("wms.json").bufferedReader().use { it.readText() }
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val jsonAdapter = moshi.adapter(WMModel::class.java)
        wms = jsonAdapter.fromJson(jsonString) ?: WMModel()
    }

    fun detect(wm: Long, result: (Any?) -> Unit) {
        // 同じ続きWMが来ても無視
        if (wm == lastDetectedWM) { return }
        lastDetectedWM = wm
        // wmデータを拾えなければ無視
        val wmData = wms.wms[wm.toInt()] ?: return result(null)
        val effectType = wmData[0]
        val data = when (effectType) {
            EffectType.Player.str -> {
                PlayerData(
                    wmData[1],
                    wmData[2],
                    wmData[3],
                    wmData[4],
                    wmData[5]
                )
            }
            EffectType.Trick.str -> {
                TrickData(
                    image = wmData[1]
                )
            }
            EffectType.Sponsor.str -> {
                SponsorData(
                    wmData[1]
                )
            }
            EffectType.Shake.str -> {
                ShakeData(
                    wmData[1]
                )
            }
            EffectType.Torch.str -> {
                TorchData(
                    intervalMsec = wmData[1]
                )
            }
            else -> null
        }
        result(data)
    }

    enum class EffectType(val str: String) {
        Player("player"),
        Trick("trick"),
        Sponsor("sponsor"),
        Shake("shake"),
        Torch("torch")
    }
}
