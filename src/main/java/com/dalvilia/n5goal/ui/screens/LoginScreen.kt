/*
 * Draws the app's sign-in screen and drives a small state machine that switches the form between
 * sign-in, registration, account verification and a two-step password reset. Local Compose state
 * holds the typed values and the mode flags, while the view model supplies the shared `authError`
 * message and the `isConfirming` flag. Every mode picks its title, fields and button label through
 * the same priority order: reset, then verification, then registration, then sign-in. The single
 * `submit` function follows that order too and runs each view-model call in a coroutine, with
 * `isLoading` turning off the button meanwhile.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.ui.theme.colorFromHex
import kotlinx.coroutines.launch

/**
 * Brand blue used for the link-style buttons; it is internal rather than private, so other files
 * in the module can use it.
 */
internal val ACCENT = colorFromHex("#0A84FF")
/**
 * Red shared by the error banner's tint and its faded background.
 */
private val DANGER = colorFromHex("#FF453A")

private fun isValidEmail(email: String): Boolean =
    Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matches(email)

@Composable
fun LoginScreen(vm: M5ViewModel) {
    // The palette is chosen again on each recomposition, so the screen follows the system
    // dark-mode setting without keeping any state of its own.
    val dark = isSystemInDarkTheme()
    val bg = if (dark) colorFromHex("#0B0D12") else Color.White
    val cardBg = if (dark) Color.White.copy(0.06f) else colorFromHex("#F4F4F8")
    val fieldText = if (dark) Color.White else colorFromHex("#1C1C1E")
    val muted = colorFromHex(if (dark) "#86868C" else "#8A8A92")

    // These values are kept with `remember`, so they last across recompositions but not beyond
    // this composable's time in the composition. `showPassword` is shared by both password fields,
    // so toggling one toggles the other.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var isRegistering by remember { mutableStateOf(false) }
    var isResetting by remember { mutableStateOf(false) }
    // This is step two of a reset: it becomes true only after `resetPassword` reports success, and
    // that switches the form to the code plus new-password fields.
    var isResetConfirmationSent by remember { mutableStateOf(false) }
    // While this is true, the submit button shows a spinner and ignores taps (see `clickableIf`),
    // which keeps a second request from starting while one is still running.
    var isLoading by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    // The order of the branches matters: reset mode wins over verification, and verification wins
    // over sign-in or registration. This matches the `title` and button-label `when` blocks below,
    // so the button always does what its label says.
    fun submit() {
        if (isResetting) {
            // An invalid email sets the shared error and returns before `isLoading` is set, so no
            // request is sent and the button stays active.
            if (!isValidEmail(email)) {
                vm.authError = "Please enter a valid email address."
                return
            }
            isLoading = true
            scope.launch {
                // The same button sends the code on the first tap and confirms it on a later tap.
                // Each step moves forward only when the view model returns true.
                if (!isResetConfirmationSent) {
                    if (vm.resetPassword(email)) {
                        isResetConfirmationSent = true
                    }
                } else {
                    if (vm.confirmResetPassword(email, newPassword, confirmCode)) {
                        // After a successful reset the form returns to sign-in with the email kept
                        // and the old password cleared.
                        isResetting = false
                        isResetConfirmationSent = false
                        password = ""
                    }
                }
                isLoading = false
            }
            return
        }
        // Verification skips the email check and sends whatever email and code are in the fields.
        if (vm.isConfirming) {
            isLoading = true
            scope.launch {
                vm.confirmSignUp(email, confirmCode)
                isLoading = false
            }
            return
        }
        if (!isValidEmail(email)) {
            vm.authError = "Please enter a valid email address."
            return
        }
        isLoading = true
        scope.launch {
            // Here `isLoading` is cleared after the call returns, so it stays on for the whole of
            // the suspended request.
            if (isRegistering) vm.signUp(email, password) else vm.signIn(email, password)
            isLoading = false
        }
    }

    // `shiftA` swings between -6 and 6 over 2000 ms and then reverses. The two discs use it with
    // opposite signs, so one rises while the other falls.
    val infinite = rememberInfiniteTransition(label = "login")
    val shiftA by infinite.animateFloat(
        initialValue = -6f, targetValue = 6f,
        animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse), label = "float",
    )

    // The page scrolls as one column. The form column after the hero is shifted up 34dp and
    // clipped with rounded top corners, so it overlaps the hero's lower edge.
    Box(modifier = Modifier.fillMaxSize().background(bg)) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ── Hero with focal VS emblem
            Box(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 430.dp)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                colorFromHex("#2186E6"), colorFromHex("#0A4D9E"),
                                colorFromHex("#0A2A52"), colorFromHex("#04101F"),
                            ),
                            radius = 900f,
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(top = 56.dp, bottom = 56.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Text("N5GOAL", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black)
                    // Each disc is 88dp wide and sits 42dp from the centre, so together they span
                    // 172dp inside the 176dp box and overlap by 4dp in the middle, where the 46dp
                    // VS badge covers them. At the peak shift a disc's edge is 50dp from the
                    // centre, 2dp past the box's 48dp half-height. The box does not clip, so that
                    // part still draws.
                    Box(modifier = Modifier.size(176.dp, 96.dp), contentAlignment = Alignment.Center) {
                        HeroDisc("#2E86F0", "#0A5BCE", Modifier.offset(x = (-42).dp, y = shiftA.dp))
                        HeroDisc("#54C985", "#1FA463", Modifier.offset(x = 42.dp, y = (-shiftA).dp))
                        Box(
                            modifier = Modifier.size(46.dp).clip(CircleShape).background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) { Text("VS", color = colorFromHex("#0A4D9E"), fontSize = 17.sp, fontWeight = FontWeight.Black) }
                    }
                    Text(
                        "Cheer for both teams.",
                        modifier = Modifier.padding(horizontal = 24.dp),
                        color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // ── Form card overlapping the hero
            Column(
                modifier = Modifier.fillMaxWidth().offset(y = (-34).dp)
                    .clip(RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp))
                    .background(bg)
                    .padding(horizontal = 24.dp)
                    .padding(top = 26.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The first matching case wins, so a finished reset request shows "SET NEW
                // PASSWORD" even though `isResetting` alone would also match.
                val title = when {
                    isResetting && isResetConfirmationSent -> "SET NEW PASSWORD"
                    isResetting -> "RESET PASSWORD"
                    vm.isConfirming -> "VERIFY ACCOUNT"
                    isRegistering -> "CREATE ACCOUNT"
                    else -> "WELCOME BACK"
                }
                Text(title, color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)

                // The inline error appears only after something has been typed, so an empty field
                // shows no warning until submit checks it.
                InputField(Icons.Default.Email, "Email", email, { email = it }, cardBg, fieldText, muted, keyboardType = KeyboardType.Email, error = if (email.isNotEmpty() && !isValidEmail(email)) "Enter a valid email address." else null)
                if (isResetting) {
                    if (isResetConfirmationSent) {
                        InputField(Icons.Default.VpnKey, "Verification Code", confirmCode, { confirmCode = it }, cardBg, fieldText, muted, keyboardType = KeyboardType.Number)
                        // This toggle flips the same `showPassword` flag as the sign-in password
                        // field.
                        InputField(Icons.Default.Lock, "New Password", newPassword, { newPassword = it }, cardBg, fieldText, muted, secure = true, showPassword = showPassword, onToggleSecure = { showPassword = !showPassword })
                        RequirementHint(muted)
                    }
                } else {
                    InputField(
                        Icons.Default.Lock, "Password", password, { password = it }, cardBg, fieldText, muted,
                        secure = true, showPassword = showPassword, onToggleSecure = { showPassword = !showPassword },
                    )
                    // The requirement text is shown only when registering; nothing in this screen
                    // enforces those rules.
                    if (isRegistering) RequirementHint(muted)

                    if (vm.isConfirming) {
                        InputField(Icons.Default.VpnKey, "Verification Code", confirmCode, { confirmCode = it }, cardBg, fieldText, muted, keyboardType = KeyboardType.Number)
                    }
                    // The reset link is offered only in plain sign-in mode. Tapping it also clears
                    // any leftover error so the reset form starts clean.
                    if (!isRegistering && !vm.isConfirming) {
                        TextButton(
                            { isResetting = true; vm.authError = "" },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Forgot Password?", color = ACCENT, fontWeight = FontWeight.Bold) }
                    }
                }

                // An empty `authError` means there is no error. Every mode switch in this screen
                // resets it to empty so old messages do not carry over.
                if (vm.authError.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(DANGER.copy(0.12f))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            tint = DANGER,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(
                            vm.authError,
                            color = DANGER,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }

                // The gradient box acts as the submit button. Its label follows the same priority
                // order as `title` and `submit`.
                Box(
                    modifier = Modifier.fillMaxWidth().height(58.dp)
                        .clip(RoundedCornerShape(17.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(colorFromHex("#0A8CFF"), colorFromHex("#0A6CFF")),
                            ),
                        )
                        .clickableIf(!isLoading) { submit() },
                    contentAlignment = Alignment.Center,
                ) {
                    if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    else Text(
                        text = when {
                            isResetting && isResetConfirmationSent -> "Confirm New Password"
                            isResetting -> "Send Reset Code"
                            vm.isConfirming -> "Verify Account"
                            isRegistering -> "Register"
                            else -> "Sign In"
                        },
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                }

                // "Back to Sign In" clears both reset flags, so reset always starts again from the
                // send-code step. Typed code and new password stay in their fields.
                if (isResetting) {
                    TextButton(
                        { isResetting = false; isResetConfirmationSent = false; vm.authError = "" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Back to Sign In", color = ACCENT, fontWeight = FontWeight.Bold) }
                } else if (!vm.isConfirming) {
                    // The register/sign-in toggle is hidden during verification, so the user
                    // cannot leave that step from here.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (isRegistering) "Already have an account?" else "No account?",
                            color = muted,
                            fontSize = 15.sp,
                        )
                        TextButton({ isRegistering = !isRegistering; vm.authError = "" }) {
                            Text(
                                if (isRegistering) "Sign in" else "Register",
                                color = ACCENT,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * When disabled it returns the modifier unchanged, so the element has no click handling and no
 * ripple rather than a disabled click state.
 */
private fun Modifier.clickableIf(enabled: Boolean, onClick: () -> Unit): Modifier =
    if (enabled) this.clickable(onClick = onClick) else this

/**
 * Shows the password rules as static text only; it checks nothing.
 */
@Composable
private fun RequirementHint(muted: Color) {
    Text(
        "8+ chars · 1 uppercase · 1 number · 1 symbol",
        color = muted,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

/**
 * Draws an 88dp circle filled with a radial gradient from `colorA` at the centre to `colorB` at
 * the edge. The caller's modifier comes first, so its offset moves the whole disc.
 */
@Composable
private fun HeroDisc(colorA: String, colorB: String, modifier: Modifier) {
    Box(
        modifier = modifier.size(88.dp).clip(CircleShape)
            .background(
                Brush.radialGradient(listOf(colorFromHex(colorA), colorFromHex(colorB))),
            ),
    )
}

/**
 * Wraps a single-line outlined field with a leading icon and an optional error line under it. The
 * visibility toggle appears only when `secure` is true and a toggle callback is given. Input is
 * masked only while `secure` is true and `showPassword` is false. A non-null `error` marks the
 * field as in error and prints the message below it.
 */
@Composable
private fun InputField(
    icon: ImageVector,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    containerColor: Color,
    textColor: Color,
    muted: Color,
    secure: Boolean = false,
    showPassword: Boolean = false,
    onToggleSecure: (() -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            placeholder = { Text(placeholder, color = muted) },
            leadingIcon = { Icon(icon, null, tint = muted) },
            trailingIcon = if (secure && onToggleSecure != null) {
                {
                    // The icon shows the action a tap will take: VisibilityOff while the text is
                    // visible, and Visibility while it is masked.
                    Icon(
                        if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = null,
                        modifier = Modifier.clickableIf(true) { onToggleSecure() },
                        tint = muted,
                    )
                }
            } else {
                null
            },
            singleLine = true,
            isError = error != null,
            visualTransformation = if (secure && !showPassword) {
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(17.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = textColor,
                unfocusedTextColor = textColor,
                focusedContainerColor = containerColor,
                unfocusedContainerColor = containerColor,
                errorContainerColor = containerColor,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        if (error != null) {
            Text(
                error,
                color = colorFromHex("#FF8079"),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
                fontWeight = FontWeight.Medium
            )
        }
    }
}
