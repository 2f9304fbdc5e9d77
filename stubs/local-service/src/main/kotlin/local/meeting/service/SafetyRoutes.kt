// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: account safety (blocks, reports, the account-deletion request), as AccountSafetyClient
// checks it.
package local.meeting.service

fun safetyRoutes(state: ServiceState): List<Route> = listOf(
    // My blocks, and my latest 20 reports (the client's caps are 100 and 20).
    get("/v1/safety/state") { call ->
        val me = call.principal()
        call.queryOf()
        val blocks = state.blocks[me].orEmpty().toList()
        val reports = state.reports.entries.filter { it.value.owner == me }.takeLast(20)
        ok(
            listOf(
                "outcome" to "SAFETY_STATE", "principalId" to me,
                "blockCount" to "${blocks.size}", "reportCount" to "${reports.size}",
            ) +
                blocks.flatMapIndexed { i, target -> indexed(i, "target" to target, "account" to state.accountOf(target)) } +
                reports.flatMapIndexed { i, (id, report) ->
                    indexed(i, "reportId" to id, "category" to report.category, "status" to report.status)
                },
        )
    },
    post("/v1/safety/block") { call ->
        val me = call.principal()
        val (target, active) = call.form("targetId", "active")
        if (target == me || target !in state.principals || active != "1" && active != "0") invalid()
        val blocks = state.blocks.getOrPut(me) { LinkedHashSet() }
        if (active == "0") {
            blocks -= target
        } else if (blocks.add(target) && blocks.size > 100) {
            blocks -= target
            refuse(429, "RATE_LIMITED")
        }
        ok("outcome" to "BLOCK_UPDATED", "principalId" to me, "targetId" to target, "active" to active)
    },
    // A repeated operation id answers the first receipt; only ACCOUNT_DELETION targets oneself.
    post("/v1/safety/report") { call ->
        val me = call.principal()
        val (op, target, category, detail) = call.form("operationId", "targetId", "category", "detail")
        val valid = ID.matches(op) && target in state.principals &&
            category in setOf("CONTENT", "HARASSMENT", "ACCOUNT_DELETION") &&
            (target == me) == (category == "ACCOUNT_DELETION") &&
            detail.isNotBlank() && '\u0000' !in detail && detail.toByteArray().size <= 6000
        if (!valid) invalid()
        val report = state.reports.getOrPut(op) { Report(me, target, category, detail, "RECEIVED") }
        if (report.owner != me || report.target != target || report.category != category) refuse(409, "CONFLICT")
        ok("outcome" to "REPORT_RECEIVED", "principalId" to me, "operationId" to op, "status" to report.status)
    },
)
