-- Stand-in for the vendor's PostgreSQL server, login area: the device usage log that AndroidLog sends
-- (SELECT appdata.android_log_add(...), 26 values). appdata is one schema for all tenants, so this per-tenant file
-- creates it only once; each row keeps the tenant and the login that sent it.
CREATE SCHEMA IF NOT EXISTS appdata;
GRANT USAGE ON SCHEMA appdata TO monika_app;
CREATE TABLE IF NOT EXISTS appdata.android_log (
  log_id bigserial PRIMARY KEY, log_dtm timestamptz NOT NULL DEFAULT now(), db_user text NOT NULL DEFAULT session_user,
  device text, uptime bigint, user_name text, tenant text, app_flavour text, app_version text, installation_data text,
  warning_threshold bigint, warning_threshold_desc text,
  app_usage_tx bigint, app_usage_rx bigint, app_mobile_usage_tx bigint, app_mobile_usage_rx bigint, app_wifi_usage_tx bigint, app_wifi_usage_rx bigint,
  total_usage_tx bigint, total_usage_rx bigint, total_mobile_usage_tx bigint, total_mobile_usage_rx bigint, total_wifi_usage_tx bigint, total_wifi_usage_rx bigint,
  app_rx bigint, app_tx bigint, task_service_freq bigint, app_remote_config_modified_dtm text, other text);
CREATE OR REPLACE FUNCTION appdata.android_log_add(text, bigint, text, text, text, text, text, bigint, text,
  bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, text, text)
RETURNS bigint LANGUAGE sql SECURITY DEFINER SET search_path = appdata, pg_temp AS $$
  INSERT INTO appdata.android_log (db_user, device, uptime, user_name, tenant, app_flavour, app_version, installation_data,
    warning_threshold, warning_threshold_desc, app_usage_tx, app_usage_rx, app_mobile_usage_tx, app_mobile_usage_rx,
    app_wifi_usage_tx, app_wifi_usage_rx, total_usage_tx, total_usage_rx, total_mobile_usage_tx, total_mobile_usage_rx,
    total_wifi_usage_tx, total_wifi_usage_rx, app_rx, app_tx, task_service_freq, app_remote_config_modified_dtm, other)
  VALUES (session_user, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26)
  RETURNING log_id $$;
REVOKE ALL ON FUNCTION appdata.android_log_add(text, bigint, text, text, text, text, text, bigint, text,
  bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, text, text) FROM PUBLIC;
GRANT EXECUTE ON FUNCTION appdata.android_log_add(text, bigint, text, text, text, text, text, bigint, text,
  bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, bigint, text, text) TO monika_app;
