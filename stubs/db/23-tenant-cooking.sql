-- Stand-in for the vendor's PostgreSQL server (cooking & chilling): hand probes, the products they probe, processes and
-- their ranges, corrective actions, product batches and the hand-probe readings; run once per tenant schema (-v schema=<name>).
\set grp :schema _users
SET search_path = :"schema";
CREATE TABLE handprobe (site_code text REFERENCES site, handprobe_no integer, rfid text, bt_addr text, name text NOT NULL, handprobe_type_code text NOT NULL DEFAULT 'B', calibration_degrees real NOT NULL DEFAULT 0, short_name text, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (site_code, handprobe_no));
CREATE VIEW handprobe_v AS SELECT handprobe_no, rfid, bt_addr, name, handprobe_type_code, calibration_degrees, short_name, site_code, updated_dtm FROM handprobe WHERE NOT is_obsolete;
CREATE TABLE handprobe_product (site_code text, handprobe_no integer, product_id integer REFERENCES product, batch_sample_size integer NOT NULL DEFAULT 1, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (site_code, handprobe_no, product_id), FOREIGN KEY (site_code, handprobe_no) REFERENCES handprobe);
CREATE VIEW handprobe_product_v AS SELECT c.name AS category_name, p.category_id, hp.handprobe_no, hp.site_code, hp.is_obsolete OR p.is_obsolete OR h.is_obsolete AS is_obsolete, p.name AS product_name, p.product_id, p.lower_limit, p.upper_limit, hp.batch_sample_size, greatest(hp.updated_dtm, p.updated_dtm) AS updated_dtm
  FROM handprobe_product hp JOIN handprobe h USING (site_code, handprobe_no) JOIN product p USING (product_id) JOIN category c USING (category_id);
CREATE TABLE range (process text PRIMARY KEY, metric_code text NOT NULL DEFAULT 'T', range text NOT NULL, min numeric(6,2), max numeric(6,2), is_obsolete boolean NOT NULL DEFAULT false);
CREATE VIEW range_v AS SELECT process, metric_code, range, min, max, is_obsolete FROM range;
CREATE TABLE handprobe_action (site_code text, handprobe_no integer, action_code text, action_name text NOT NULL, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (site_code, handprobe_no, action_code), FOREIGN KEY (site_code, handprobe_no) REFERENCES handprobe);
CREATE VIEW handprobe_action_v AS SELECT action_code, action_name, handprobe_no, updated_dtm, site_code, is_obsolete FROM handprobe_action;
CREATE TABLE site_product_batch (site_code text REFERENCES site, product_id integer REFERENCES product, batch_no text, is_open boolean NOT NULL DEFAULT true, shelf_life interval NOT NULL DEFAULT '3 days', created_dtm timestamptz(0) NOT NULL DEFAULT now(), created_by integer REFERENCES users, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), updated_by integer REFERENCES users, PRIMARY KEY (site_code, product_id, batch_no));
CREATE VIEW site_product_batch_v AS SELECT p.category_id, p.name AS product_name, b.product_id, b.batch_no, b.is_open, c.name AS category_name, b.shelf_life,
    coalesce((SELECT max(hp.batch_sample_size) FROM handprobe_product hp WHERE hp.site_code = b.site_code AND hp.product_id = b.product_id), 1) AS batch_sample_size,
    b.created_dtm, cu.full_name AS created_by, b.updated_dtm, uu.full_name AS updated_by, b.site_code
  FROM site_product_batch b JOIN product p USING (product_id) JOIN category c USING (category_id) LEFT JOIN users cu ON cu.user_id = b.created_by LEFT JOIN users uu ON uu.user_id = b.updated_by;
CREATE TABLE handprobe_reading (reading_id serial PRIMARY KEY, site_code text NOT NULL REFERENCES site, handprobe_no integer, reading_dtm timestamptz(0) NOT NULL, process text, metric_code text, range text, value numeric NOT NULL, product_id integer REFERENCES product, out_of_range boolean NOT NULL DEFAULT false, action_code text, period text, batch_no text, trace_no integer, x1 integer, x2 integer, user_id integer REFERENCES users);
-- The value with two decimals, as the server gives it: the diary and AM / PM pages show it less its last digit.
CREATE VIEW handprobe_reading_v AS SELECT r.site_code, r.product_id, p.name AS product_name, r.process, round(r.value, 2) AS value, c.name AS category_name, p.lower_limit AS product_lower_limit, p.upper_limit AS product_upper_limit,
    u.full_name AS user_full_name, r.reading_dtm, a.action_name AS action_description, r.out_of_range, r.range, r.handprobe_no, r.batch_no, r.reading_id
  FROM handprobe_reading r LEFT JOIN product p USING (product_id) LEFT JOIN category c USING (category_id) LEFT JOIN users u USING (user_id)
  LEFT JOIN handprobe_action a ON a.site_code = r.site_code AND a.handprobe_no = r.handprobe_no AND a.action_code = r.action_code;
-- One reading as the probe screens send it; a batch given (NULL for none) is opened, or touched when it exists.
CREATE FUNCTION handprobe_add_reading(p_site text, p_handprobe_no integer, p_dtm text, p_process text, p_metric text, p_range text, p_value numeric, p_product_id integer,
    p_out_of_range boolean, p_action_code text, p_period text, p_batch text, p_trace integer, p_x1 integer, p_x2 integer, p_user_id integer)
  RETURNS integer LANGUAGE plpgsql SECURITY DEFINER SET search_path FROM CURRENT AS $$
DECLARE id integer;
BEGIN
  INSERT INTO handprobe_reading (site_code, handprobe_no, reading_dtm, process, metric_code, range, value, product_id, out_of_range, action_code, period, batch_no, trace_no, x1, x2, user_id)
    VALUES (p_site, p_handprobe_no, p_dtm::timestamptz, p_process, p_metric, p_range, p_value, p_product_id, p_out_of_range, p_action_code, p_period, nullif(p_batch, ''), p_trace, p_x1, p_x2, p_user_id) RETURNING reading_id INTO id;
  IF nullif(p_batch, '') IS NOT NULL THEN
    INSERT INTO site_product_batch (site_code, product_id, batch_no, created_by, updated_by) VALUES (p_site, p_product_id, p_batch, p_user_id, p_user_id)
      ON CONFLICT (site_code, product_id, batch_no) DO UPDATE SET updated_dtm = now(), updated_by = excluded.updated_by;
  END IF;
  RETURN id;
END $$;
-- Opens or closes a batch (p_is_open); true when the batch was there.
CREATE FUNCTION site_product_batch_mod(p_site text, p_product_id integer, p_batch text, p_updated_dtm text, p_is_open boolean)
  RETURNS boolean LANGUAGE sql SECURITY DEFINER SET search_path FROM CURRENT BEGIN ATOMIC
  WITH m AS (UPDATE site_product_batch SET is_open = p_is_open, updated_dtm = now() WHERE site_code = p_site AND product_id = p_product_id AND batch_no = p_batch RETURNING 1)
  SELECT EXISTS (SELECT 1 FROM m);
END;
