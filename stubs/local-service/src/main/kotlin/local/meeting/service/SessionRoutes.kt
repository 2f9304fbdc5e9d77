// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: sign-in, keepalive, logout, the first-login password change and display accounts, as
// LocalSessionProtocol, LocalRequestSession, PasswordChangeFlow and DisplayAccountsClient check them.
package local.meeting.service

fun sessionRoutes(state: ServiceState): List<Route> = listOf(
    post("/v1/local-session/login") { call -> login(state, call) },
    post("/v1/local-session/keepalive") { call ->
        call.principal()
        call.form()
        ok("outcome" to "SESSION_CURRENT")
    },
    post("/v1/local-session/logout") { call ->
        call.form()
        state.signOut(call.token?.takeIf { call.session != null } ?: denied())
        ok("outcome" to "SIGNED_OUT")
    },
    // Only the session of a PASSWORD_CHANGE_REQUIRED login may change the password; the change ends
    // that session, and the client proves it by signing in with the new password.
    post("/v1/local-session/password") { call ->
        val session = call.session?.takeIf { it.passwordChangeOnly } ?: denied()
        val (password) = call.form("newPassword")
        val account = state.principals.getValue(session.principal)
        if (password.isEmpty() || '\u0000' in password || password.toByteArray().size > 1024 || password == account.password) {
            invalid()
        }
        account.password = password
        account.mustChange = false
        state.signOut(call.token!!)
        ok("outcome" to "PASSWORD_CHANGED")
    },
    post("/v1/display-accounts") { call ->
        val me = call.principal()
        val count = call.body["count"]?.takeIf { Regex("[1-9][0-9]{0,2}").matches(it) }?.toInt()?.takeIf { it <= 128 }
            ?: invalid()
        val values = call.form("meetingId", "count", *Array(count) { "target$it" })
        val targets = values.drop(2)
        if (!targets.all(ID::matches) || targets.toSet().size != count) invalid()
        // With a meetingId, only that meeting's members have accounts, and only for a caller who is
        // in it (not removed); anyone else gets an empty account.
        val members = values[0].takeIf { it.isNotEmpty() }?.let { id ->
            state.meetings.byId[id]?.members?.takeIf { it[me]?.removed == false }?.keys.orEmpty()
        }
        ok(
            listOf("outcome" to "DISPLAY_ACCOUNTS", "principalId" to me, "meetingId" to values[0], "count" to "$count") +
                targets.flatMapIndexed { i, target ->
                    indexed(i, "target" to target, "account" to if (members == null || target in members) state.accountOf(target) else "")
                },
        )
    },
)

/**
 * An account without a password signs in with the account alone; one with a password only with
 * that password, and while it must change, only into a session that can change it. Anything else
 * is DENIED. One Set-Cookie, Secure exactly when the request came over https.
 */
private fun login(state: ServiceState, call: Call): Reply {
    if (call.body.keys != setOf("account") && call.body.keys != setOf("account", "password")) invalid()
    val password = call.body["password"]
    val account = state.accounts[call.body["account"]]?.takeIf { it.password == password } ?: denied()
    val changeOnly = password != null && account.mustChange
    val token = state.signIn(account.principal, changeOnly)
    return Reply(
        200,
        listOf(
            "v" to "1", "scope" to "LOCAL_TEST", "principalId" to account.principal,
            "outcome" to if (changeOnly) "PASSWORD_CHANGE_REQUIRED" else "AUTHENTICATED",
        ),
        "$COOKIE=$token; Path=/; HttpOnly; SameSite=Strict" + if (call.secure) "; Secure" else "",
    )
}
