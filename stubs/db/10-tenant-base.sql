-- Stand-in for the vendor's PostgreSQL server: tables that several areas share, run once per tenant schema (-v schema=<name>). Append only; each part names its issue.
\set grp :schema _users
SET search_path = :"schema";
-- Management's area tags, also read by the task and incident areas: the site's areas.
CREATE TABLE area (site_code text REFERENCES site, area_code text, name text NOT NULL, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (site_code, area_code));
CREATE VIEW area_v AS SELECT area_code, name, updated_dtm, site_code, is_obsolete FROM area WHERE NOT is_obsolete;
-- Today's checks (NFC area scan), also written by the management area-tag screens: an area's NFC tags.
CREATE TABLE area_tag (site_code text, area_code text, area_tag_code text, name text NOT NULL, description text, rfid bigint, is_beacon boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (site_code, area_code, area_tag_code), FOREIGN KEY (site_code, area_code) REFERENCES area);
CREATE VIEW area_tag_v AS SELECT a.name AS area_name, t.area_code, t.rfid, t.area_tag_code, t.is_beacon, t.site_code, t.name, t.description, t.updated_dtm FROM area_tag t JOIN area a USING (site_code, area_code) WHERE NOT a.is_obsolete;
-- Deliveries and allergens, also read by the probing areas: product categories and products.
CREATE TABLE category (category_id integer PRIMARY KEY, name text NOT NULL, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now());
CREATE TABLE product (product_id integer PRIMARY KEY, category_id integer NOT NULL REFERENCES category, name text NOT NULL, lower_limit numeric, upper_limit numeric, is_obsolete boolean NOT NULL DEFAULT false, updated_dtm timestamptz(0) NOT NULL DEFAULT now());
CREATE VIEW product_v AS SELECT p.category_id, p.name, p.product_id, p.lower_limit, p.upper_limit, p.is_obsolete, c.name AS category_name, p.updated_dtm FROM product p JOIN category c USING (category_id);
