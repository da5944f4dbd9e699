package com.quavera.storage

import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.core.annotation.Order
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

@Component
@Order(Int.MIN_VALUE)
class StorageInitializer(
    private val jdbcTemplate: JdbcTemplate,
) : ApplicationRunner {
    /**
     * Every step is a create-if-not-exists, a guarded column add or an upsert. The whole method
     * can therefore run on every startup against a new or an existing database.
     */
    override fun run(args: ApplicationArguments) {
        jdbcTemplate.execute(
            """
            create table if not exists app_metadata (
                key text primary key,
                value text not null,
                updated_at text not null default current_timestamp
            )
            """.trimIndent(),
        )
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
        // The check on id allows only id 1, so the table holds at most one license row.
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
        // "create table if not exists" leaves an existing table untouched. These adds bring older
        // tables up to the full column list, and existing rows get NULL in each new column.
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
        addColumnIfMissing("server_license", "last_instance_lease_activation_id", "last_instance_lease_activation_id text")
        addColumnIfMissing("server_license", "last_instance_lease_error", "last_instance_lease_error text")
        // sync_name must be 1 to 64 characters. The glob rejects any value containing a character
        // outside letters, digits, '.', '_' and '-'. For example, "shop-1" passes and "shop 1"
        // fails.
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
        addColumnIfMissing("paired_devices", "platform", "platform text")
        addColumnIfMissing("paired_devices", "app_version", "app_version text")
        addColumnIfMissing("paired_devices", "protocol_version", "protocol_version text")
        // Uniqueness applies only to devices that are not revoked. A revoked device's sync_name
        // can therefore be given to a new device.
        jdbcTemplate.execute(
            """
            create unique index if not exists ux_paired_devices_active_sync_name
            on paired_devices(sync_name)
            where revoked_at is null
            """.trimIndent(),
        )
        jdbcTemplate.execute(
            """
            create index if not exists ix_paired_devices_active_client_type
            on paired_devices(client_type)
            where revoked_at is null
            """.trimIndent(),
        )
        // A CHECK that evaluates to NULL passes in SQL. That lets approved_client_type stay NULL
        // until a request is approved.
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
        // Tables created before this column existed get it as nullable. The not-null constraint
        // applies only to tables created fresh.
        addColumnIfMissing("pairing_requests", "pairing_secret_hash", "pairing_secret_hash text")
        addColumnIfMissing("pairing_requests", "platform", "platform text")
        addColumnIfMissing("pairing_requests", "app_version", "app_version text")
        addColumnIfMissing("pairing_requests", "protocol_version", "protocol_version text")
        addColumnIfMissing("pairing_requests", "credentials_claimed_at", "credentials_claimed_at text")
        jdbcTemplate.execute(
            """
            create index if not exists ix_pairing_requests_status_expires_at
            on pairing_requests(status, expires_at)
            """.trimIndent(),
        )
        jdbcTemplate.execute(
            """
            create index if not exists ix_pairing_requests_approved_sync_name
            on pairing_requests(approved_sync_name)
            """.trimIndent(),
        )
        // The (device_id, nonce) primary key makes a second insert of the same nonce for a device
        // fail. The expires_at index below supports removing old entries by expiry.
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
        jdbcTemplate.execute(
            """
            create index if not exists ix_used_nonces_expires_at
            on used_nonces(expires_at)
            """.trimIndent(),
        )
        // Uses the same sync_name rule as paired_devices, so a route key can match a device's
        // sync_name.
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
        // Restricted to a single row with id 1, like server_license.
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
        // With autoincrement, ids are never reused after deletes, so a higher id always means a
        // later insert.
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
        addColumnIfMissing("activity_events", "event_code", "event_code text")
        addColumnIfMissing("activity_events", "event_args", "event_args text")
        // current_timestamp has one-second resolution. id desc orders events recorded in the same
        // second, newest first.
        jdbcTemplate.execute(
            """
            create index if not exists ix_activity_events_created_at
            on activity_events(created_at desc, id desc)
            """.trimIndent(),
        )
        // The partial index leaves out events with no sync_name, so it covers only per-sync
        // lookups.
        jdbcTemplate.execute(
            """
            create index if not exists ix_activity_events_sync_name
            on activity_events(sync_name, created_at desc)
            where sync_name is not null
            """.trimIndent(),
        )
        // Overwrites the version on every start and also refreshes updated_at each time.
        jdbcTemplate.update(
            """
            insert into app_metadata(key, value)
            values ('schema.version', '11')
            on conflict(key) do update set
                value = excluded.value,
                updated_at = current_timestamp
            """.trimIndent(),
        )
    }

    private fun addColumnIfMissing(tableName: String, columnName: String, columnDefinition: String) {
        val columns = jdbcTemplate.queryForList("pragma table_info($tableName)").map { it["name"] as String }
        // SQLite's ALTER TABLE has no "if not exists" form for columns, so presence is checked
        // first.
        if (columnName !in columns) {
            jdbcTemplate.execute("alter table $tableName add column $columnDefinition")
        }
    }
}
