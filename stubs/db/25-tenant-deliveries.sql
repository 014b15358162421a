-- Stand-in for the vendor's PostgreSQL server (deliveries): suppliers, their products per site, purchase orders,
-- accept conditions, reject reasons, container types and the received / rejected receipt lines. Run once per tenant schema.
\set grp :schema _users
SET search_path = :"schema";
CREATE SCHEMA IF NOT EXISTS ref;
GRANT USAGE ON SCHEMA ref TO monika_app;
CREATE TABLE IF NOT EXISTS ref.container_type (container_type text PRIMARY KEY);
CREATE TABLE IF NOT EXISTS ref.reject_reason (reject_reason text PRIMARY KEY);
GRANT SELECT ON ref.container_type, ref.reject_reason TO monika_app;
CREATE TABLE accept_condition (accept_condition text PRIMARY KEY);
CREATE TABLE supplier (supplier_no integer PRIMARY KEY, name text NOT NULL, is_obsolete boolean NOT NULL DEFAULT false);
CREATE TABLE site_supplier_product_xref (site_code text REFERENCES site, supplier_no integer REFERENCES supplier, product_id integer REFERENCES product, PRIMARY KEY (site_code, supplier_no, product_id));
CREATE TABLE purchase_order (purchase_order_no serial PRIMARY KEY, site_code text NOT NULL REFERENCES site, supplier_no integer NOT NULL REFERENCES supplier, supplier_order_ref text NOT NULL, created_dtm timestamptz(0) NOT NULL DEFAULT now());
CREATE TABLE purchase_order_item (purchase_order_no integer REFERENCES purchase_order, product_id integer REFERENCES product, container_type text NOT NULL REFERENCES ref.container_type, quantity numeric NOT NULL, PRIMARY KEY (purchase_order_no, product_id));
-- One line per product received: accepted with a condition or rejected with a reason. Photos arrive as bytea hex text "\x<hex>" ("\x" when none).
CREATE TABLE receipt_item (receipt_item_no serial PRIMARY KEY, site_code text NOT NULL REFERENCES site, supplier_no integer NOT NULL REFERENCES supplier, product_id integer NOT NULL REFERENCES product,
  temperature double precision, handprobe_no integer, receipt_dtm timestamptz NOT NULL, process text, metric text, range text, image bytea, thumbnail bytea, created_dtm timestamptz NOT NULL,
  reference text NOT NULL, accept_condition text, reject_reason text, use_by text, comment text, user_name text NOT NULL DEFAULT session_user);
GRANT INSERT ON receipt_item TO :"grp";
GRANT USAGE ON SEQUENCE receipt_item_receipt_item_no_seq TO :"grp";
CREATE VIEW site_supplier_product_xref_v AS SELECT x.supplier_no, x.product_id, c.name AS category_name, p.name AS product_name, p.category_id, x.site_code
  FROM site_supplier_product_xref x JOIN product p USING (product_id) JOIN category c USING (category_id) WHERE NOT p.is_obsolete;
CREATE VIEW supplier_v AS SELECT s.supplier_no, s.name,
  (SELECT count(DISTINCT site_code) FROM site_supplier_product_xref x WHERE x.supplier_no = s.supplier_no)::integer AS site_count,
  (SELECT count(*) FROM purchase_order o WHERE o.supplier_no = s.supplier_no)::integer AS order_purchase_count,
  (SELECT count(*) FROM receipt_item r WHERE r.supplier_no = s.supplier_no)::integer AS receipt_count, s.is_obsolete FROM supplier s;
CREATE VIEW purchase_order_v AS SELECT o.supplier_no, o.purchase_order_no, o.supplier_order_ref, s.name AS supplier_name, o.site_code, o.created_dtm FROM purchase_order o JOIN supplier s USING (supplier_no);
CREATE VIEW purchase_order_item_v AS SELECT s.name AS supplier_name, p.name AS product_name, i.container_type, i.quantity, o.created_dtm AS purchase_order_created_dtm, o.purchase_order_no, o.site_code
  FROM purchase_order_item i JOIN purchase_order o USING (purchase_order_no) JOIN supplier s USING (supplier_no) JOIN product p USING (product_id);
CREATE FUNCTION receipt_image(text) RETURNS bytea LANGUAGE sql IMMUTABLE RETURN $1::bytea;
-- (site, supplier, product, temperature, handprobe, receipt time, process, metric, range, image, thumbnail, created time, reference, condition/reason, use-by, comment)
CREATE FUNCTION receipt_item_add(text, integer, integer, double precision, integer, text, text, text, text, text, text, text, text, text, text, text, boolean) RETURNS integer LANGUAGE sql AS $$
  INSERT INTO receipt_item (site_code, supplier_no, product_id, temperature, handprobe_no, receipt_dtm, process, metric, range, image, thumbnail, created_dtm, reference, accept_condition, reject_reason, use_by, comment)
  VALUES ($1, $2, $3, $4, $5, $6::timestamptz, $7, $8, $9, receipt_image($10), receipt_image($11), $12::timestamptz, $13, CASE WHEN $17 THEN $14 END, CASE WHEN NOT $17 THEN $14 END, $15, $16)
  RETURNING receipt_item_no $$;
CREATE FUNCTION receipt_item_accepted(text, integer, integer, double precision, integer, text, text, text, text, text, text, text, text, text, text, text) RETURNS integer LANGUAGE sql
  RETURN receipt_item_add($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, true);
CREATE FUNCTION receipt_item_rejected(text, integer, integer, double precision, integer, text, text, text, text, text, text, text, text, text, text, text) RETURNS integer LANGUAGE sql
  RETURN receipt_item_add($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, false);
