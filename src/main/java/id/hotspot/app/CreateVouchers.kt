/*
 * Runs the router work on the IO dispatcher, then reloads the ledger so the screen shows both the
 * records and the codes from this batch, and reports the outcome.
 */
package id.hotspot.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Simpan salinan lokal dulu, lalu buat setiap voucher di router dan tandai berhasil satu per satu.
// Jika ada kegagalan, langkah dihentikan; kode yang sudah berhasil tetap tercatat.
internal suspend fun CoroutineScope.createVouchers(store:VoucherLedger,planned:List<VoucherRecord>,config:MutableState<RouterConfig>,limit:String,progress:MutableIntState,records:MutableState<List<VoucherRecord>>,result:MutableState<List<String>>,notice:MutableState<String>,message:MutableState<String>,busy:MutableState<Boolean>){
    // Planned records are added to the ledger before any router call, and one is marked created
    // only after its add command returns. With five planned and a failure on the third, progress
    // stops at 2.
    val completed=withContext(Dispatchers.IO){runCatching{store.save(store.load()+planned);RouterApi(config.value).use{api->planned.forEach{record->val command=mutableListOf("/ip/hotspot/user/add","=name=${record.code}","=password=${record.code}","=profile=${record.profile}","=comment=Hotspot.id ${record.shop}");if(limit.isNotBlank())command+="=limit-uptime=$limit";api.command(*command.toTypedArray());store.update(record.code,"created");withContext(Dispatchers.Main){progress.intValue=progress.intValue+1}}}}}
    // Reloads whether or not creation finished, so partial successes still appear.
    val stored=withContext(Dispatchers.IO){runCatching{store.load()}}
    // Only codes from this batch are listed, not codes created earlier.
    stored.onSuccess{loaded->records.value=loaded;result.value=loaded.filter{it.state=="created"&&planned.any{record->record.code==it.code}}.map{it.code}}
    completed.onSuccess{notice.value="Voucher berhasil dibuat di MikroTik. Tekan Perbarui untuk membaca data terbaru."}.onFailure{message.value="Proses berhenti: ${it.message}. Perbarui data sebelum mencoba lagi. Kode yang sudah berhasil tetap tersimpan."}
    // If both steps fail, this text replaces the stop message.
    stored.onFailure{message.value="Gagal membaca catatan voucher. Periksa router sebelum mengulangi."}
    busy.value=false
}
