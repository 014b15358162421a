-- Stand-in for the vendor's PostgreSQL server: one tenant's schema, run once per common.tenant row with -v schema=<schema_name>.
\set grp :schema _users
CREATE ROLE :"grp" NOLOGIN IN ROLE monika_app;
CREATE SCHEMA :"schema";
GRANT USAGE ON SCHEMA :"schema" TO :"grp";
ALTER DEFAULT PRIVILEGES IN SCHEMA :"schema" GRANT SELECT ON TABLES TO :"grp";
SET search_path = :"schema";
CREATE TABLE site (site_code text PRIMARY KEY, name text NOT NULL, time_zone_name text NOT NULL, logo text NOT NULL DEFAULT '');
CREATE TABLE users (user_id integer PRIMARY KEY, user_name text NOT NULL UNIQUE, full_name text NOT NULL, is_admin boolean NOT NULL DEFAULT false, pin integer, rfid text, is_enabled boolean NOT NULL DEFAULT true, updated_dtm timestamptz(0) NOT NULL DEFAULT now());
CREATE TABLE permission (permission_code text PRIMARY KEY, name text NOT NULL);
CREATE TABLE site_permission (user_id integer REFERENCES users, site_code text REFERENCES site, permission_code text REFERENCES permission, PRIMARY KEY (user_id, site_code, permission_code));
CREATE TABLE role (role_code text PRIMARY KEY, name text NOT NULL);
CREATE TABLE user_role (user_id integer REFERENCES users, site_code text REFERENCES site, role_code text REFERENCES role, PRIMARY KEY (user_id, site_code, role_code));
CREATE VIEW site_v AS SELECT site_code, name, time_zone_name, logo FROM site;
CREATE VIEW user_v AS SELECT u.user_id, u.full_name, t.tenant || '.' || u.user_name AS user_name, u.user_name AS user_name_ex, u.is_admin, u.pin, u.rfid, u.updated_dtm, u.is_enabled FROM users u JOIN common.tenant t ON t.schema_name = :'schema';
CREATE VIEW site_permission_v AS SELECT u.user_name, p.user_id, p.site_code, p.permission_code FROM site_permission p JOIN user_v u USING (user_id);
CREATE FUNCTION user_has_role(integer, text, text) RETURNS boolean LANGUAGE sql STABLE RETURN EXISTS (SELECT 1 FROM user_role WHERE user_id = $1 AND role_code = $2 AND site_code = $3);
INSERT INTO permission VALUES ('V', 'View'), ('R', 'Report');
INSERT INTO role VALUES ('task_verifier', 'Task verifier'), ('activity_signer', 'Activity signer'), ('site_admin', 'Site admin'), ('alarm_actioner', 'Alarm actioner'), ('alarm_acker', 'Alarm acknowledger');
