-- Stand-in for the vendor's PostgreSQL server (allergens and occurrences): the allergens of each product,
-- incident types, severities, containment actions, incidents with their comments, actions and files. Run once per tenant schema.
\set grp :schema _users
SET search_path = :"schema";
CREATE TABLE IF NOT EXISTS ref.allergen (allergen text PRIMARY KEY);
GRANT SELECT ON ref.allergen TO monika_app;
-- A dropped link stays as an obsolete row; adding it again makes it current.
CREATE TABLE product_allergen (product_id integer REFERENCES product, allergen text REFERENCES ref.allergen, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (product_id, allergen));
GRANT INSERT, UPDATE ON product_allergen TO :"grp";
CREATE VIEW product_allergen_v AS SELECT pa.allergen, pa.product_id, pa.updated_dtm, p.name AS product_name, p.category_id FROM product_allergen pa JOIN product p USING (product_id) WHERE NOT pa.is_obsolete;
CREATE FUNCTION product_allergen_add(integer, text) RETURNS boolean LANGUAGE sql AS $$
  INSERT INTO product_allergen (product_id, allergen) VALUES ($1, $2)
  ON CONFLICT (product_id, allergen) DO UPDATE SET is_obsolete = false, updated_dtm = now() RETURNING true $$;
-- The third value is the link's updated_dtm as read: a link changed since then is left alone ("null" when the app had none).
CREATE FUNCTION product_allergen_drop(integer, text, text) RETURNS boolean LANGUAGE sql AS $$
  WITH d AS (UPDATE product_allergen SET is_obsolete = true, updated_dtm = now()
    WHERE product_id = $1 AND allergen = $2 AND NOT is_obsolete AND CASE WHEN $3 IN ('', 'null') THEN true ELSE updated_dtm = $3::timestamptz END RETURNING 1)
  SELECT count(*) > 0 FROM d $$;
CREATE TABLE incident_type (incident_type_code text PRIMARY KEY, name text NOT NULL);
CREATE TABLE severity (severity text PRIMARY KEY);
CREATE TABLE containment_action (containment_action text PRIMARY KEY, name text NOT NULL, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now());
CREATE TABLE incident (site_code text, area_code text, incident_type_code text REFERENCES incident_type, incident_dtm timestamptz(0), severity text NOT NULL REFERENCES severity, summary text NOT NULL,
  closed_by text, closed_dtm timestamptz(0), created_by text NOT NULL DEFAULT session_user, updated_dtm timestamptz(0) NOT NULL DEFAULT now(),
  PRIMARY KEY (site_code, area_code, incident_type_code, incident_dtm), FOREIGN KEY (site_code, area_code) REFERENCES area);
CREATE TABLE incident_comment (site_code text, area_code text, incident_type_code text, incident_dtm timestamptz(0), comment_no integer, comment text NOT NULL,
  created_dtm timestamptz(0) NOT NULL DEFAULT now(), updated_dtm timestamptz(0) NOT NULL DEFAULT now(), user_name text NOT NULL DEFAULT session_user,
  PRIMARY KEY (site_code, area_code, incident_type_code, incident_dtm, comment_no), FOREIGN KEY (site_code, area_code, incident_type_code, incident_dtm) REFERENCES incident);
CREATE TABLE incident_containment_action (site_code text, area_code text, incident_type_code text, incident_dtm timestamptz(0), containment_action text REFERENCES containment_action, note text NOT NULL DEFAULT '',
  updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (site_code, area_code, incident_type_code, incident_dtm, containment_action), FOREIGN KEY (site_code, area_code, incident_type_code, incident_dtm) REFERENCES incident);
CREATE TABLE incident_file (file_no serial PRIMARY KEY, site_code text, area_code text, incident_type_code text, incident_dtm timestamptz(0), file_type text NOT NULL, name text NOT NULL, description text NOT NULL, data bytea NOT NULL,
  updated_dtm timestamptz(0) NOT NULL DEFAULT now(), FOREIGN KEY (site_code, area_code, incident_type_code, incident_dtm) REFERENCES incident);
GRANT INSERT, UPDATE ON incident, incident_comment, incident_containment_action, incident_file TO :"grp";
GRANT USAGE ON SEQUENCE incident_file_file_no_seq TO :"grp";
CREATE VIEW incident_v AS SELECT i.site_code, i.incident_dtm, i.incident_type_code, i.severity, i.summary, i.closed_by, i.updated_dtm, i.area_code, t.name AS incident_type_name, a.name AS area_name, i.closed_dtm
  FROM incident i JOIN incident_type t USING (incident_type_code) JOIN area a USING (site_code, area_code);
-- (site, area, type, time, severity, summary)
CREATE FUNCTION incident_add(text, text, text, timestamptz, text, text) RETURNS boolean LANGUAGE sql AS $$
  INSERT INTO incident (site_code, area_code, incident_type_code, incident_dtm, severity, summary) VALUES ($1, $2, $3, $4, $5, $6) RETURNING true $$;
CREATE FUNCTION incident_comment_add(text, text, text, timestamptz, text) RETURNS integer LANGUAGE sql AS $$
  INSERT INTO incident_comment (site_code, area_code, incident_type_code, incident_dtm, comment_no, comment)
  SELECT $1, $2, $3, $4, coalesce(max(comment_no), 0) + 1, $5 FROM incident_comment WHERE (site_code, area_code, incident_type_code, incident_dtm) = ($1, $2, $3, $4) RETURNING comment_no $$;
CREATE FUNCTION incident_containment_action_add(text, text, text, timestamptz, text, text) RETURNS boolean LANGUAGE sql AS $$
  INSERT INTO incident_containment_action (site_code, area_code, incident_type_code, incident_dtm, containment_action, note) VALUES ($1, $2, $3, $4, $5, $6) RETURNING true $$;
-- The file's data arrives as bytea hex text "\x<hex>".
CREATE FUNCTION incident_file_add(text, text, text, timestamptz, text, text, text, text) RETURNS integer LANGUAGE sql AS $$
  INSERT INTO incident_file (site_code, area_code, incident_type_code, incident_dtm, file_type, name, description, data)
  VALUES ($1, $2, $3, $4, $5, $6, $7, $8::bytea) RETURNING file_no $$;
-- (site, area, type, incident time, updated_dtm as read, severity, summary): a row changed since it was read is left alone.
CREATE FUNCTION incident_mod(text, text, text, text, text, text, text) RETURNS boolean LANGUAGE sql AS $$
  WITH u AS (UPDATE incident SET severity = $6, summary = $7, updated_dtm = now()
    WHERE (site_code, area_code, incident_type_code, incident_dtm) = ($1, $2, $3, $4::timestamptz) AND updated_dtm = $5::timestamptz RETURNING 1)
  SELECT count(*) > 0 FROM u $$;
CREATE FUNCTION incident_comment_mod(text, text, text, text, integer, text, text) RETURNS boolean LANGUAGE sql AS $$
  WITH u AS (UPDATE incident_comment SET comment = $7, updated_dtm = now()
    WHERE (site_code, area_code, incident_type_code, incident_dtm, comment_no) = ($1, $2, $3, $4::timestamptz, $5) AND updated_dtm = $6::timestamptz RETURNING 1)
  SELECT count(*) > 0 FROM u $$;
CREATE FUNCTION incident_close(text, text, text, text, text) RETURNS boolean LANGUAGE sql AS $$
  WITH u AS (UPDATE incident SET closed_by = session_user, closed_dtm = $5::timestamptz, updated_dtm = now()
    WHERE (site_code, area_code, incident_type_code, incident_dtm) = ($1, $2, $3, $4::timestamptz) AND closed_by IS NULL RETURNING 1)
  SELECT count(*) > 0 FROM u $$;
