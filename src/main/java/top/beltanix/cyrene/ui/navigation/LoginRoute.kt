/*
 * Renders the login screen and runs one login attempt for each tap of the button. The username and
 * password survive recreation through rememberSaveable, while the loading flag and the error text
 * are plain remembered state that start fresh. A tap clears the error, sets loading and launches
 * LoginUseCase in the composition's coroutine scope. The returned Result either opens the main
 * route with login removed from the stack, or stores the failure text for display. The one
 * isLoading flag drives both the button's enabled state and the spinner, so the two always match.
 */
package top.beltanix.cyrene.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import top.beltanix.cyrene.domain.usecase.LoginUseCase

@Composable
fun LoginRoute(navController: NavHostController) {
    // LoginUseCase is resolved from Koin and invoked like a function that returns a Result, so an
    // ordinary failure arrives as a value; the try below only covers exceptions that escape it
    // anyway.
    val loginUseCase: LoginUseCase = koinInject()
    // The scope belongs to this composition, so leaving the screen cancels an attempt that is
    // still running.
    val scope = rememberCoroutineScope()

    // Typed credentials are kept through rotation by rememberSaveable; isLoading and error use
    // plain remember, so they reset to false and null after recreation.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "昔涟",
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // Cleared when a new attempt starts, so only the latest failure is shown.
        error?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                error = null
                isLoading = true
                scope.launch {
                    // A thrown exception is folded into the failure path so the spinner always stops.
                    val result = try {
                        // username and password are read when the coroutine runs, which is
                        // straight after the tap, so the values are the ones shown at that moment.
                        loginUseCase(username, password)
                    } catch (e: CancellationException) {
                        // Rethrowing lets cancellation end the coroutine normally; caught by the
                        // general branch, it would be turned into a login error on a screen that
                        // is going away.
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                    // Reset before either branch, so the button is enabled again after a failure
                    // and the spinner is gone before navigation.
                    isLoading = false
                    result.onSuccess {
                        // Login is removed from the back stack, so back from main leaves the app.
                        navController.navigate(Routes.MAIN) {
                            popUpTo(Routes.LOGIN) { inclusive = true }
                        }
                    }.onFailure { e ->
                        error = e.message ?: "登录失败"
                    }
                }
            },
            // Disabled while a request runs so a double tap cannot send two logins.
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("登录")
        }
        // The spinner shows under the disabled button only while a request runs, because both read
        // the same flag.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(modifier = Modifier.size(32.dp))
        }
    }
}
