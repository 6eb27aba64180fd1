/*
 * About screen showing the app name and installed version. Below them, one button exports every
 * log as a zip, and one button per LogCategory entry exports that category alone. Each button
 * passes its export to exportAndShare, which writes a file through RuntimeLog and hands it to the
 * share sheet.
 */
package top.beltanix.cyrene.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File
import top.beltanix.cyrene.util.LogCategory
import top.beltanix.cyrene.util.RuntimeLog

@Composable
fun AboutRoute(navController: NavHostController) {
    val context = LocalContext.current

    // versionName can be null or the lookup can throw, so both fall back to "1.0".
    val version = remember(context) {
        // Inside remember(context), so the package lookup runs again only when the context
        // changes, not on each recomposition.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0"
    }

    Scaffold(
        topBar = {
            BackTopBar("关于", navController)
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "昔涟",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "版本 $version",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(24.dp))

            // The export runs synchronously inside the click handler, before the share sheet
            // opens.
            Button(
                onClick = { exportAndShare(context) { RuntimeLog.exportAllAsZip(context) } },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("导出全部日志")
            }
            // One button per enum entry in declaration order, so a new LogCategory gets a button
            // with its label and no change here.
            LogCategory.entries.forEach { cat ->
                OutlinedButton(
                    onClick = { exportAndShare(context) { RuntimeLog.exportToFile(context, cat) } },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("导出${cat.label}日志")
                }
            }
        }
    }
}

/**
 * Writes the export and opens the share sheet; any failure (file write or no FileProvider) shows
 * a toast instead of crashing.
 */
private fun exportAndShare(context: Context, export: () -> File) {
    // The export lambda is called here, not at the call site, so its exceptions are caught too; if
    // it fails, shareFile is skipped.
    runCatching {
        val file = export()
        RuntimeLog.shareFile(context, file)
    }.onFailure {
        // The exception itself is not logged or shown, only a short toast.
        Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show()
    }
}
