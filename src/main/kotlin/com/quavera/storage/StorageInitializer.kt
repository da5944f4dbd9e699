/*
 * Creates and upgrades the SQLite schema at startup, before ApplicationRunners of lower precedence
 * run. Every statement can be repeated: tables and indexes use "if not exists", and
 * addColumnIfMissing adds columns that an existing table lacks, because "create table if not
 * exists" never changes a table that is already there. Columns are added only after their table's
 * create statement, and the run ends by recording the schema version in app_metadata.
 */
package com.quavera.storage

import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
class StorageInitializer(
    private val jdbcTemplate: JdbcTemplate,
) : ApplicationRunner {
    override fun run(args: ApplicationArguments) {
        // Key-value store; the schema.version row written at the end of run lives here.
        jdbcTemplate.execute(
            """
            create table if not exists app_metadata (
                key text primary key,
                value text not null,
                updated_at text not null default current_timestamp
            )
            """.trimIndent(),
        )
        // Each setting carries a label and a description that defaults to an empty string.
        jdbcTemplate.execute(
            """
            create table if not exists app_settings (
                key text primary key,
                value text not null,
                label text not null,
                description text not null default '',
                updated_at text not null default current_timestamp
            )
            """.trimIndent(),
        )
        // The check id = 1 allows at most one row, so the table holds a single salt, verifier and
        // iteration count.
        jdbcTemplate.execute(
            """
            create table if not exists mobile_order_settings_password (
                id integer primary key check (id = 1),
                salt_hex text not null,
                verifier_hex text not null,
                iterations integer not null,
                updated_at text not null default current_timestamp
            )
            """.trimIndent(),
        )
        // Single-row table like the one above; columns listed here are also passed to
        // addColumnIfMissing below for tables created without them.
        jdbcTemplate.execute(
            """
            create table if not exists server_license (
                id integer primary key check (id = 1),
                signed_token text not null,
                payload_json text not null,
                license_id text not null,
                activation_id text,
                customer_name text not null,
                server_id text not null,
                issued_at text not null,
                refresh_after text,
                online_valid_until text,
                offline_valid_until text,
                license_expires_at text,
                expires_at text not null,
                revision integer,
                status text,
                last_renewal_attempt_at text,
                last_renewal_error text,
                last_instance_lease_success_at text,
                last_instance_lease_activation_id text,
                last_instance_lease_error text,
                activated_at text not null default current_timestamp,
                updated_at text not null default current_timestamp
            )
            """.trimIndent(),
        )
        // On a table created by the statement above each call finds the column and does nothing;
        // on an older table the column is appended as nullable.
        addColumnIfMissing("server_license", "activation_id", "activation_id text")
        addColumnIfMissing("server_license", "refresh_after", "refresh_after text")
        addColumnIfMissing("server_license", "online_valid_until", "online_valid_until text")
        addColumnIfMissing("server_license", "offline_valid_until", "offline_valid_until text")
        addColumnIfMissing("server_license", "license_expires_at", "license_expires_at text")
        addColumnIfMissing("server_license", "revision", "revision integer")
        addColumnIfMissing("server_license", "status", "status text")
        addColumnIfMissing("server_license", "last_renewal_attempt_at", "last_renewal_attempt_at text")
        addColumnIfMissing("server_license", "last_renewal_error", "last_renewal_error text")
        addColumnIfMissing("server_license", "last_instance_lease_success_at", "last_instance_lease_success_at text")
        addColumnIfMissing(
            "server_license",
            "last_instance_lease_activation_id",
            "last_instance_lease_activation_id text",
        )
        addColumnIfMissing("server_license", "last_instance_lease_error", "last_instance_lease_error text")
        // The sync_name check needs 1 to 64 characters and the glob matches any name containing a
        // character outside A-Z, a-z, 0-9, dot, underscore or hyphen, so "shop-1" passes and "shop
        // 1" fails.
        jdbcTemplate.execute(
            """
            create table if not exists paired_devices (
                device_id text primary key,
                device_name text not null,
                client_type text not null check (client_type in ('FULL', 'MEDIUM', 'LITE')),
                sync_name text not null check (
                    length(sync_name) between 1 and 64
                    and sync_name not glob '*[^A-Za-z0-9._-]*'
                ),
                device_secret text not null,
                platform text,
                app_version text,
                protocol_version text,
                paired_at text not null default current_timestamp,
                last_seen_at text,
                revoked_at text
            )
            """.trimIndent(),
        )
        // Appended as nullable text, matching their definitions in the create statement.
        addColumnIfMissing("paired_devices", "platform", "platform text")
        addColumnIfMissing("paired_devices", "app_version", "app_version text")
        addColumnIfMissing("paired_devices", "protocol_version", "protocol_version text")
        // Partial unique index: only one non-revoked device may hold a sync_name, while revoked
        // rows may repeat a name already in use.
        jdbcTemplate.execute(
            """
            create unique index if not exists ux_paired_devices_active_sync_name
            on paired_devices(sync_name)
            where revoked_at is null
            """.trimIndent(),
        )
        // Covers client-type lookups over non-revoked devices only.
        jdbcTemplate.execute(
            """
            create index if not exists ix_paired_devices_active_client_type
            on paired_devices(client_type)
            where revoked_at is null
            """.trimIndent(),
        )
        // approved_client_type and approved_sync_name stay null until a request is approved; a
        // null client type passes its check because a check that evaluates to null is not a
        // violation.
        jdbcTemplate.execute(
            """
            create table if not exists pairing_requests (
                request_id text primary key,
                confirmation_code_hash text not null,
                pairing_secret_hash text not null,
                status text not null check (status in ('PENDING', 'APPROVED', 'REJECTED', 'EXPIRED')),
                requested_device_name text not null,
                platform text,
                app_version text,
                protocol_version text,
                approved_client_type text check (approved_client_type in ('FULL', 'MEDIUM', 'LITE')),
                approved_sync_name text check (
                    approved_sync_name is null
                    or (
                        length(approved_sync_name) between 1 and 64
                        and approved_sync_name not glob '*[^A-Za-z0-9._-]*'
                    )
                ),
                created_at text not null default current_timestamp,
                expires_at text not null,
                decided_at text,
                created_device_id text,
                credentials_claimed_at text,
                foreign key(created_device_id) references paired_devices(device_id)
            )
            """.trimIndent(),
        )
        // pairing_secret_hash is added as plain text because an added column cannot be not null
        // without a default, so older tables do not enforce not null on it.
        addColumnIfMissing("pairing_requests", "pairing_secret_hash", "pairing_secret_hash text")
        addColumnIfMissing("pairing_requests", "platform", "platform text")
        addColumnIfMissing("pairing_requests", "app_version", "app_version text")
        addColumnIfMissing("pairing_requests", "protocol_version", "protocol_version text")
        addColumnIfMissing("pairing_requests", "credentials_claimed_at", "credentials_claimed_at text")
        // Supports lookups that filter by status together with the expiry time.
        jdbcTemplate.execute(
            """
            create index if not exists ix_pairing_requests_status_expires_at
            on pairing_requests(status, expires_at)
            """.trimIndent(),
        )
        // Supports checks of whether a sync name is already held by an approved request.
        jdbcTemplate.execute(
            """
            create index if not exists ix_pairing_requests_approved_sync_name
            on pairing_requests(approved_sync_name)
            """.trimIndent(),
        )
        // The composite primary key lets each nonce be recorded once per device; a repeated insert
        // of the same pair fails.
        jdbcTemplate.execute(
            """
            create table if not exists used_nonces (
                device_id text not null,
                nonce text not null,
                seen_at text not null default current_timestamp,
                expires_at text not null,
                primary key (device_id, nonce),
                foreign key(device_id) references paired_devices(device_id)
            )
            """.trimIndent(),
        )
        // Lets expired nonces be found by expiry time without a full table scan.
        jdbcTemplate.execute(
            """
            create index if not exists ix_used_nonces_expires_at
            on used_nonces(expires_at)
            """.trimIndent(),
        )
        // sync_name follows the same length and character rule as paired_devices; both paths may
        // be null.
        jdbcTemplate.execute(
            """
            create table if not exists sync_storage_routes (
                sync_name text primary key check (
                    length(sync_name) between 1 and 64
                    and sync_name not glob '*[^A-Za-z0-9._-]*'
                ),
                inbox_path text,
                outbox_path text,
                updated_at text not null default current_timestamp
            )
            """.trimIndent(),
        )
        // Single-row table through the id = 1 check; revoked_at stays null while access is active.
        jdbcTemplate.execute(
            """
            create table if not exists support_access (
                id integer primary key check (id = 1),
                password_hash text not null,
                created_at text not null,
                expires_at text not null,
                revoked_at text
            )
            """.trimIndent(),
        )
        // Autoincrement ids never reuse a removed id, so id desc also breaks ties between events
        // with the same created_at.
        jdbcTemplate.execute(
            """
            create table if not exists activity_events (
                id integer primary key autoincrement,
                created_at text not null default current_timestamp,
                level text not null check (level in ('INFO', 'WARN', 'ERROR')),
                sync_name text,
                message text not null,
                event_code text,
                event_args text
            )
            """.trimIndent(),
        )
        // One receipt per document revision within a sync name.
        jdbcTemplate.execute(
            """
            create table if not exists document_receipts (
                sync_name text not null,
                document_id text not null,
                revision integer not null,
                payload_hash text not null,
                name text not null,
                size integer not null,
                accepted_at text not null,
                primary key (sync_name, document_id, revision)
            )
            """.trimIndent(),
        )
        // Holds the columns DiagnosticReportService writes and reads; created_at is the text of an
        // Instant.
        jdbcTemplate.execute(
            """
            create table if not exists diagnostic_reports (
                report_id text primary key,
                device_id text not null,
                sync_name text not null,
                created_at text not null,
                size_bytes integer not null
            )
            """.trimIndent(),
        )
        // Matches the order of DiagnosticReportService.recent.
        jdbcTemplate.execute(
            """
            create index if not exists ix_diagnostic_reports_created_at
            on diagnostic_reports(created_at desc)
            """.trimIndent(),
        )
        // Matches the device filter and ordering used when pruning a device's reports.
        jdbcTemplate.execute(
            """
            create index if not exists ix_diagnostic_reports_device_created_at
            on diagnostic_reports(device_id, created_at desc, report_id desc)
            """.trimIndent(),
        )
        // Runs after activity_events is created, so older tables gain the code and argument
        // columns.
        addColumnIfMissing("activity_events", "event_code", "event_code text")
        addColumnIfMissing("activity_events", "event_args", "event_args text")
        // Follows the created_at desc, id desc ordering.
        jdbcTemplate.execute(
            """
            create index if not exists ix_activity_events_created_at
            on activity_events(created_at desc, id desc)
            """.trimIndent(),
        )
        // Partial index leaving out events without a sync name.
        jdbcTemplate.execute(
            """
            create index if not exists ix_activity_events_sync_name
            on activity_events(sync_name, created_at desc)
            where sync_name is not null
            """.trimIndent(),
        )
        // Keyed by sync name; device_id, secret_hash and retry_until stay null until set later.
        jdbcTemplate.execute(
            """
            create table if not exists legacy_migration_devices (
                sync_name text primary key,
                android_id text not null,
                client_type text not null check (client_type in ('FULL', 'MEDIUM', 'LITE')),
                imported_at text not null default current_timestamp,
                device_id text,
                secret_hash text,
                retry_until text
            )
            """.trimIndent(),
        )
        // Single-row table whose only row is seeded just below.
        jdbcTemplate.execute(
            """
            create table if not exists legacy_migration_mode (
                id integer primary key check (id = 1),
                expires_at text,
                enabled_by text
            )
            """.trimIndent(),
        )
        // Seeds row 1 with null columns; on later starts the conflict clause leaves the existing
        // row and its values untouched.
        jdbcTemplate.update("insert into legacy_migration_mode(id) values (1) on conflict(id) do nothing")
        // Upsert: each start writes schema.version as 13 and refreshes updated_at, whether or not
        // the row existed.
        jdbcTemplate.update(
            """
            insert into app_metadata(key, value)
            values ('schema.version', '13')
            on conflict(key) do update set
                value = excluded.value,
                updated_at = current_timestamp
            """.trimIndent(),
        )
    }

    /**
     * Table and column text is spliced into the SQL rather than bound, so callers pass only
     * literal names, as this class does; columnName must equal the first word of columnDefinition,
     * or the column is never found and the alter runs and fails once it exists.
     */
    private fun addColumnIfMissing(tableName: String, columnName: String, columnDefinition: String) {
        val columns = jdbcTemplate.queryForList("pragma table_info($tableName)")
            .map { row -> row["name"] as String }
        if (columnName !in columns) {
            jdbcTemplate.execute("alter table $tableName add column $columnDefinition")
        }
    }
}
