-- Stand-in for the vendor's PostgreSQL server, home screen: run once per tenant schema with -v schema=<name>.
SET search_path = :"schema";
-- The current date and time at the site, in its own time zone (the home screen compares it with the device clock).
CREATE FUNCTION site_current_dtm(p_site text) RETURNS timestamp LANGUAGE sql STABLE SET search_path FROM CURRENT
RETURN (SELECT now() AT TIME ZONE time_zone_name FROM site WHERE site_code = p_site);
