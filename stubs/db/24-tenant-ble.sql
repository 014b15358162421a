-- Stand-in for the vendor's PostgreSQL server (Bluetooth probe flow and probe management): the corrective actions a
-- probe may be given, the probe's area, and the functions that add a probe and store its calibration; run once per tenant
-- schema (-v schema=<name>). The probes, their products and actions are cooking & chilling's (23-tenant-cooking.sql).
\set grp :schema _users
SET search_path = :"schema";
CREATE TABLE action (action_code text PRIMARY KEY, description text NOT NULL, short_name text, action_type_code text NOT NULL DEFAULT 'C');
CREATE VIEW action_v AS SELECT action_code, description, short_name, action_type_code FROM action;
ALTER TABLE handprobe ADD COLUMN area_code text;
CREATE TABLE handprobe_calibration (calibration_no serial PRIMARY KEY, site_code text NOT NULL, handprobe_no integer NOT NULL, user_id integer REFERENCES users,
  offset_tenths integer NOT NULL, created_dtm timestamptz(0) NOT NULL DEFAULT now(), FOREIGN KEY (site_code, handprobe_no) REFERENCES handprobe);
-- A new probe of the site (next number) with its allowed actions and products, given as comma-separated codes and ids;
-- returns its number. (site, type B/N, area, name, short name, calibration degrees, rfid, -, Bluetooth address, actions, products, -)
CREATE FUNCTION handprobe_create(p_site text, p_type text, p_area text, p_name text, p_short_name text, p_calibration numeric, p_rfid numeric,
    p_x1 text, p_bt_addr text, p_action_codes text, p_product_ids text, p_x2 text)
  RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
DECLARE no integer;
BEGIN
  SELECT coalesce(max(handprobe_no), 0) + 1 INTO no FROM handprobe WHERE site_code = p_site;
  INSERT INTO handprobe (site_code, handprobe_no, rfid, bt_addr, name, handprobe_type_code, calibration_degrees, short_name, area_code)
    VALUES (p_site, no, p_rfid::text, coalesce(p_bt_addr, ''), p_name, p_type, coalesce(p_calibration, 0), p_short_name, nullif(p_area, ''));
  INSERT INTO handprobe_action (site_code, handprobe_no, action_code, action_name)
    SELECT p_site, no, a.action_code, a.description FROM action a WHERE a.action_code = ANY (string_to_array(p_action_codes, ','));
  INSERT INTO handprobe_product (site_code, handprobe_no, product_id)
    SELECT p_site, no, p.product_id FROM product p WHERE p.product_id::text = ANY (string_to_array(p_product_ids, ','));
  RETURN no;
END $$;
-- The probe's calibration offset, given in tenths of a degree: kept in its history and set on the probe (in degrees).
CREATE FUNCTION handprobe_bt_calibration(p_site text, p_handprobe_no integer, p_user_id integer, p_offset_tenths integer)
  RETURNS boolean LANGUAGE sql SECURITY DEFINER SET search_path FROM CURRENT BEGIN ATOMIC
  INSERT INTO handprobe_calibration (site_code, handprobe_no, user_id, offset_tenths) VALUES (p_site, p_handprobe_no, p_user_id, p_offset_tenths);
  WITH m AS (UPDATE handprobe SET calibration_degrees = p_offset_tenths / 10.0, updated_dtm = now()
    WHERE site_code = p_site AND handprobe_no = p_handprobe_no RETURNING 1)
  SELECT EXISTS (SELECT 1 FROM m);
END;
