-- Stand-in for the vendor's PostgreSQL server (management): area NFC tags, users' RFIDs and the Daily Diary sign-off. Run once per tenant schema.
\set grp :schema _users
SET search_path = :"schema";

-- area and area_tag (with area_tag_v) are in 10-tenant-base.sql.

-- The calling user: the login role is <tenant>.<user_name>.
CREATE FUNCTION session_user_id() RETURNS integer LANGUAGE sql STABLE SECURITY DEFINER SET search_path FROM CURRENT
  RETURN (SELECT user_id FROM user_v WHERE user_name = session_user);

CREATE FUNCTION area_tag_add(p_site text, p_area text, p_tag text, p_name text, p_description text, p_rfid numeric, p_is_beacon boolean, p_beacon_id text)
RETURNS boolean LANGUAGE sql SECURITY DEFINER SET search_path FROM CURRENT BEGIN ATOMIC
  INSERT INTO area_tag (site_code, area_code, area_tag_code, name, description, rfid, is_beacon)
  VALUES (p_site, p_area, p_tag, p_name, p_description, p_rfid, coalesce(p_is_beacon, false));
  SELECT true;
END;

-- NULL leaves a field as it is.
CREATE FUNCTION area_tag_mod(p_site text, p_area text, p_tag text, p_name text, p_description text, p_rfid numeric, p_is_beacon boolean, p_beacon_id text)
RETURNS boolean LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
BEGIN
  UPDATE area_tag SET name = coalesce(p_name, name), description = coalesce(p_description, description), rfid = coalesce(p_rfid, rfid),
    is_beacon = coalesce(p_is_beacon, is_beacon), updated_dtm = now()
  WHERE site_code = p_site AND area_code = p_area AND area_tag_code = p_tag;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'no tag % in area % of site %', p_tag, p_area, p_site USING ERRCODE = 'no_data_found';
  END IF;
  RETURN true;
END $$;

CREATE FUNCTION area_tag_set_rfid(p_site text, p_area text, p_tag text, p_rfid text, p_user_id integer, p_source text)
RETURNS boolean LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
BEGIN
  UPDATE area_tag SET rfid = p_rfid::bigint, updated_dtm = now()
  WHERE site_code = p_site AND area_code = p_area AND area_tag_code = p_tag;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'no tag % in area % of site %', p_tag, p_area, p_site USING ERRCODE = 'no_data_found';
  END IF;
  RETURN true;
END $$;

-- updated_dtm is the value the app read: a user changed since then is not overwritten. NULL leaves a field as it is.
CREATE FUNCTION user_mod(p_user_id integer, p_updated_dtm text, p_full_name text, p_user_name text, p_pin integer, p_is_enabled boolean, p_rfid numeric, p_is_admin boolean, p_a text, p_b text)
RETURNS boolean LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
BEGIN
  UPDATE users SET full_name = coalesce(p_full_name, full_name), user_name = coalesce(p_user_name, user_name), pin = coalesce(p_pin, pin),
    is_enabled = coalesce(p_is_enabled, is_enabled), rfid = coalesce(p_rfid::text, rfid), is_admin = coalesce(p_is_admin, is_admin), updated_dtm = now()
  WHERE user_id = p_user_id AND updated_dtm = p_updated_dtm::timestamptz;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'user % was changed by someone else or does not exist', p_user_id USING ERRCODE = 'serialization_failure';
  END IF;
  RETURN true;
END $$;

CREATE TABLE activity_sign_off (activity_sign_off_id serial PRIMARY KEY, site_code text NOT NULL REFERENCES site, sign_off_dtm timestamptz(0) NOT NULL, comment text, user_id integer REFERENCES users);
CREATE VIEW activity_sign_off_v AS SELECT s.site_code, s.sign_off_dtm, s.comment, s.user_id, u.full_name, s.activity_sign_off_id FROM activity_sign_off s LEFT JOIN users u USING (user_id);

CREATE FUNCTION activity_sign_off(p_site text, p_dtm timestamptz, p_comment text) RETURNS integer LANGUAGE sql SECURITY DEFINER SET search_path FROM CURRENT BEGIN ATOMIC
  INSERT INTO activity_sign_off (site_code, sign_off_dtm, comment, user_id) VALUES (p_site, p_dtm, p_comment, session_user_id()) RETURNING activity_sign_off_id;
END;
