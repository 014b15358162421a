-- Stand-in for the vendor's PostgreSQL server: tenant list, tenant_go, the app group role and the tenant-list admin login.
CREATE ROLE monika_app NOLOGIN;
CREATE ROLE x2bt3mq LOGIN PASSWORD 'xppq9tb6' IN ROLE monika_app;
CREATE SCHEMA common;
GRANT USAGE ON SCHEMA common TO monika_app;
CREATE TABLE common.tenant (tenant text PRIMARY KEY, name text NOT NULL, schema_name text NOT NULL UNIQUE);
CREATE VIEW common.tenant_v AS SELECT name, schema_name AS schemaName, tenant FROM common.tenant;
GRANT SELECT ON common.tenant_v TO monika_app;
CREATE FUNCTION public.tenant_go(text) RETURNS text LANGUAGE plpgsql AS $$
DECLARE s text;
BEGIN
  SELECT schemaName INTO s FROM common.tenant_v WHERE tenant = $1;
  IF s IS NULL THEN
    RAISE EXCEPTION 'unknown tenant "%"', $1 USING ERRCODE = 'invalid_schema_name';
  END IF;
  PERFORM set_config('search_path', quote_ident(s) || ', public', false);
  RETURN s;
END $$;
INSERT INTO common.tenant VALUES ('demo', 'Demo Foods', 'demo'), ('harbour', 'Harbour Kitchens', 'harbour');
