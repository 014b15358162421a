-- Stand-in for the vendor's PostgreSQL server (equipment monitoring, staff training): sensor locations,
-- sensors and their readings, alarms with their acknowledgements and actions, and training topics held by users.
-- Run once per tenant schema (-v schema=<name>). area is in 10-tenant-base.sql.
\set grp :schema _users
SET search_path = :"schema";

-- A monitored place (fridge, freezer, room) in one of the site's areas.
CREATE TABLE location (location_no integer PRIMARY KEY, site_code text NOT NULL, area_code text NOT NULL, name text NOT NULL,
  updated_dtm timestamptz(0) NOT NULL DEFAULT now(), FOREIGN KEY (site_code, area_code) REFERENCES area);
CREATE TABLE sensor_type (sensor_type_code text PRIMARY KEY, name text NOT NULL, mu_symbol text NOT NULL);
-- A sensor out of use shows "Offline"; one whose latest reading is older than timeout_minutes is timed out.
CREATE TABLE sensor (sensor_no text PRIMARY KEY, location_no integer NOT NULL REFERENCES location, sensor_type_code text NOT NULL REFERENCES sensor_type,
  name text NOT NULL, lower_limit numeric(6,2) NOT NULL, upper_limit numeric(6,2) NOT NULL, is_out_of_use boolean NOT NULL DEFAULT false,
  timeout_minutes integer NOT NULL DEFAULT 30);
CREATE TABLE sensor_reading (sensor_no text REFERENCES sensor, reading_dtm timestamptz(0) NOT NULL, value numeric(6,2) NOT NULL, PRIMARY KEY (sensor_no, reading_dtm));

-- The latest reading of each sensor; status: OU out of use, Hi above / Lo below the limits, IR in range, NULL no reading.
CREATE VIEW sensor_reading_latest_v AS
SELECT r.value, l.name AS location_name, a.name AS area_name, s.lower_limit, s.upper_limit, r.reading_dtm,
  CASE WHEN s.is_out_of_use THEN 'OU' WHEN r.value IS NULL THEN NULL WHEN r.value > s.upper_limit THEN 'Hi' WHEN r.value < s.lower_limit THEN 'Lo' ELSE 'IR' END AS status_type_code,
  coalesce(r.reading_dtm < now() - make_interval(mins => s.timeout_minutes), true) AS is_timed_out,
  l.location_no, s.name AS sensor_name, s.sensor_type_code, l.site_code, s.sensor_no
FROM sensor s JOIN location l USING (location_no) JOIN area a ON a.site_code = l.site_code AND a.area_code = l.area_code
LEFT JOIN LATERAL (SELECT value, reading_dtm FROM sensor_reading WHERE sensor_no = s.sensor_no ORDER BY reading_dtm DESC LIMIT 1) r ON true;
CREATE VIEW location_v AS SELECT l.location_no, l.name AS location_name, l.area_code, a.name AS area_name, l.site_code, l.updated_dtm
FROM location l JOIN area a ON a.site_code = l.site_code AND a.area_code = l.area_code;
CREATE VIEW sensor_v AS SELECT s.sensor_no, s.name AS sensor_name, s.sensor_type_code, t.mu_symbol, s.lower_limit, s.upper_limit, s.is_out_of_use,
  l.location_no, l.location_name, l.area_name, l.site_code
FROM sensor s JOIN sensor_type t USING (sensor_type_code) JOIN location_v l USING (location_no);

-- An alarm: a location (and sensor) out of its limits from reading_dtm; ended_dtm is set once it is back in range.
CREATE TABLE alarm (alarm_id serial PRIMARY KEY, site_code text NOT NULL REFERENCES site, location_no integer NOT NULL REFERENCES location,
  sensor_no text REFERENCES sensor, reading_dtm timestamptz(0) NOT NULL, description text NOT NULL, peak_value numeric(6,2) NOT NULL,
  latest_reading_dtm timestamptz(0) NOT NULL, ended_dtm timestamptz(0), updated_dtm timestamptz(0) NOT NULL DEFAULT now(),
  UNIQUE NULLS NOT DISTINCT (location_no, sensor_no, reading_dtm));
CREATE TABLE alarm_acknowledgement (alarm_id integer PRIMARY KEY REFERENCES alarm, user_id integer NOT NULL REFERENCES users, created_dtm timestamptz(0) NOT NULL DEFAULT now());
-- The actions a location's alarms may be resolved with.
CREATE TABLE location_action (site_code text NOT NULL REFERENCES site, location_no integer REFERENCES location, action_code text, action_name text NOT NULL,
  is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (location_no, action_code));
CREATE VIEW location_action_v AS SELECT action_name, action_code, location_no, updated_dtm, site_code, is_obsolete FROM location_action;
CREATE TABLE alarm_action (alarm_id integer PRIMARY KEY REFERENCES alarm, site_code text NOT NULL, location_no integer NOT NULL, action_code text NOT NULL,
  user_id integer NOT NULL REFERENCES users, created_dtm timestamptz(0) NOT NULL DEFAULT clock_timestamp(),
  FOREIGN KEY (location_no, action_code) REFERENCES location_action);

CREATE VIEW alarm_all_v AS
SELECT coalesce(al.description, '') AS description, al.peak_value, al.reading_dtm, al.latest_reading_dtm, al.location_no, al.sensor_no,
  l.name AS location_name, a.name AS area_name, coalesce(s.name, '') AS sensor_name, coalesce(ku.full_name, '') AS ack_user_full_name,
  coalesce(tu.full_name, '') AS action_user_full_name, coalesce(t.mu_symbol, '') AS mu_symbol, al.site_code,
  greatest(al.updated_dtm, k.created_dtm, x.created_dtm) AS updated_dtm, al.ended_dtm, al.alarm_id, coalesce(la.action_name, '') AS action_name
FROM alarm al JOIN location l USING (location_no) JOIN area a ON a.site_code = l.site_code AND a.area_code = l.area_code
LEFT JOIN sensor s USING (sensor_no) LEFT JOIN sensor_type t USING (sensor_type_code)
LEFT JOIN alarm_acknowledgement k USING (alarm_id) LEFT JOIN users ku ON ku.user_id = k.user_id
LEFT JOIN alarm_action x USING (alarm_id) LEFT JOIN users tu ON tu.user_id = x.user_id
LEFT JOIN location_action la ON la.location_no = x.location_no AND la.action_code = x.action_code;
-- Current alarms are still out of range; past ones have ended.
CREATE VIEW alarm_current_v AS SELECT description, peak_value, reading_dtm, latest_reading_dtm, location_no, sensor_no, location_name, area_name, sensor_name,
  ack_user_full_name, action_user_full_name, mu_symbol, site_code, updated_dtm, alarm_id, action_name FROM alarm_all_v WHERE ended_dtm IS NULL;
CREATE VIEW alarm_past_v AS SELECT site_code, description, peak_value, reading_dtm, latest_reading_dtm, location_no, sensor_no, location_name, area_name, sensor_name,
  ack_user_full_name, action_user_full_name, mu_symbol, updated_dtm, ended_dtm, alarm_id, action_name FROM alarm_all_v WHERE ended_dtm IS NOT NULL;

-- Acknowledges, for the calling user (login role <tenant>.<user_name>), every unacknowledged alarm of the site: the current ones if p_current, the past ones if p_past.
CREATE FUNCTION alarm_ack(p_site text, p_current boolean, p_past boolean) RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
DECLARE n integer;
BEGIN
  INSERT INTO alarm_acknowledgement (alarm_id, user_id)
  SELECT al.alarm_id, (SELECT user_id FROM user_v WHERE user_name = session_user) FROM alarm al
  WHERE al.site_code = p_site AND NOT EXISTS (SELECT 1 FROM alarm_acknowledgement k WHERE k.alarm_id = al.alarm_id)
    AND ((p_current AND al.ended_dtm IS NULL) OR (p_past AND al.ended_dtm IS NOT NULL));
  GET DIAGNOSTICS n = ROW_COUNT;
  RETURN n;
END $$;
-- Acknowledges one alarm (home screen); an alarm already acknowledged keeps its first acknowledgement.
CREATE OR REPLACE FUNCTION alarm_ack(p_site text, p_location integer, p_sensor text, p_reading_dtm timestamptz) RETURNS boolean LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
BEGIN
  INSERT INTO alarm_acknowledgement (alarm_id, user_id)
  SELECT alarm_id, (SELECT user_id FROM user_v WHERE user_name = session_user) FROM alarm
  WHERE site_code = p_site AND location_no = p_location AND sensor_no IS NOT DISTINCT FROM p_sensor AND reading_dtm = p_reading_dtm
  ON CONFLICT (alarm_id) DO NOTHING;
  RETURN FOUND;
END $$;
-- Records the action the calling user took on one alarm.
CREATE FUNCTION alarm_action_single(p_site text, p_location integer, p_sensor text, p_reading_dtm timestamptz, p_action text) RETURNS boolean LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
DECLARE id integer;
BEGIN
  SELECT alarm_id INTO id FROM alarm WHERE site_code = p_site AND location_no = p_location AND sensor_no IS NOT DISTINCT FROM p_sensor AND reading_dtm = p_reading_dtm;
  IF id IS NULL THEN
    RAISE EXCEPTION 'no alarm at location % of site % from %', p_location, p_site, p_reading_dtm USING ERRCODE = 'no_data_found';
  END IF;
  INSERT INTO alarm_action (alarm_id, site_code, location_no, action_code, user_id)
  VALUES (id, p_site, p_location, p_action, (SELECT user_id FROM user_v WHERE user_name = session_user));
  RETURN true;
END $$;

-- Training topics (qualifications) and the users holding them.
CREATE TABLE qual (qual text PRIMARY KEY, label text NOT NULL, updated_dtm timestamptz(0) NOT NULL DEFAULT now());
CREATE TABLE qual_user (qual text REFERENCES qual, user_id integer REFERENCES users, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (qual, user_id));
CREATE VIEW qual_user_v AS SELECT q.qual, q.label AS qual_name, u.user_id, u.user_name, u.full_name, qu.updated_dtm
FROM qual_user qu JOIN qual q USING (qual) JOIN users u USING (user_id) WHERE u.is_enabled;
-- Gives a user a topic from today; a topic held already is kept as it is.
CREATE FUNCTION qual_user_add(p_qual text, p_user integer) RETURNS boolean LANGUAGE sql SECURITY DEFINER SET search_path FROM CURRENT BEGIN ATOMIC
  INSERT INTO qual_user (qual, user_id) VALUES (p_qual, p_user) ON CONFLICT (qual, user_id) DO NOTHING;
  SELECT true;
END;
-- Takes a topic from a user; p_date is the row's date as the app read it (it may send '' when it has none).
CREATE FUNCTION qual_user_drop(p_qual text, p_user integer, p_date text) RETURNS boolean LANGUAGE sql SECURITY DEFINER SET search_path FROM CURRENT BEGIN ATOMIC
  DELETE FROM qual_user WHERE qual = p_qual AND user_id = p_user;
  SELECT true;
END;
