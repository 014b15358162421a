-- Stand-in for the vendor's PostgreSQL server: today's checks and the daily diary, run once per tenant schema (-v schema=<name>).
-- Tasks repeat from their schedule's start every interval; task_occurrence_v computes each occurrence's window and status from the work and
-- inspection rows that task_submit_work / task_submit_inspection store.
\set grp :schema _users
SET search_path = :"schema";
CREATE TABLE procedure (procedure_code text PRIMARY KEY, name text NOT NULL, icon_data text);
CREATE VIEW procedure_v AS SELECT name, icon_data, procedure_code FROM procedure;
CREATE TABLE task (task_id integer PRIMARY KEY, procedure_code text NOT NULL REFERENCES procedure, task_description text NOT NULL,
  task_type_code text NOT NULL, instructions text NOT NULL DEFAULT '', outcome_positive_label text NOT NULL DEFAULT 'Yes',
  outcome_negative_label text NOT NULL DEFAULT 'No', is_critical boolean NOT NULL DEFAULT false, task_url text, is_adhoc boolean NOT NULL DEFAULT false,
  inspection_type_code text NOT NULL DEFAULT 'N', process text, product_id integer, category_id integer, category_name text, product_name text,
  equipment_manufacturer text, equipment_model text, metric_code text, metric_name text, range text, num_readings integer NOT NULL DEFAULT 1,
  sequence_name text, task_step integer NOT NULL DEFAULT 0);
-- start_dtm is the first occurrence; the task then recurs every interval_minutes, open window_minutes, inspectable inspect_minutes more.
CREATE TABLE task_schedule (site_code text REFERENCES site, area_code text, task_id integer REFERENCES task, task_schedule_no integer,
  start_dtm timestamptz(0) NOT NULL, interval_minutes integer NOT NULL DEFAULT 1440, window_minutes integer NOT NULL DEFAULT 60,
  inspect_minutes integer NOT NULL DEFAULT 120, task_batch_no text, updated_dtm timestamptz(0) NOT NULL DEFAULT now(),
  PRIMARY KEY (site_code, area_code, task_id, task_schedule_no), FOREIGN KEY (site_code, area_code) REFERENCES area);
CREATE TABLE task_work (task_id integer, site_code text, area_code text, task_schedule_no integer, scheduled_dtm timestamptz(0),
  work_dtm timestamptz(0) NOT NULL, success boolean NOT NULL, action_code_csv text, comment text, user_id integer REFERENCES users,
  batch_no text, product_id integer, process text, metric_code text, range text, value numeric, created_dtm timestamptz(0) NOT NULL DEFAULT now(),
  PRIMARY KEY (task_id, site_code, area_code, task_schedule_no, scheduled_dtm));
CREATE TABLE task_value (value_no serial PRIMARY KEY, task_id integer, site_code text, area_code text, task_schedule_no integer,
  scheduled_dtm timestamptz(0), user_id integer, work_dtm timestamptz(0), process text, metric_code text, range text, value numeric);
CREATE TABLE task_inspection (task_id integer, site_code text, area_code text, task_schedule_no integer, scheduled_dtm timestamptz(0),
  work_dtm timestamptz(0) NOT NULL, is_inspection boolean NOT NULL, success boolean NOT NULL, user_id integer REFERENCES users,
  created_dtm timestamptz(0) NOT NULL DEFAULT now(), PRIMARY KEY (task_id, site_code, area_code, task_schedule_no, scheduled_dtm));
CREATE TABLE task_action (action_code text PRIMARY KEY, action_name text NOT NULL);
CREATE TABLE task_action_allowed (task_id integer REFERENCES task, action_code text REFERENCES task_action, is_positive boolean NOT NULL DEFAULT false,
  is_negative boolean NOT NULL DEFAULT false, PRIMARY KEY (task_id, action_code));
CREATE VIEW task_action_allowed_v AS SELECT x.task_id, a.action_name, a.action_code, x.is_positive, x.is_negative FROM task_action_allowed x JOIN task_action a USING (action_code);
CREATE TABLE area_swipe (swipe_no serial PRIMARY KEY, site_code text, previous_area_code text, area_tag_code text, swipe_dtm timestamptz(0), task_id text);
-- Occurrences from two days back to two days ahead. Status: P open, A missed (window over), I performed and waiting for its inspection,
-- S / F done (success / failure of the work and of its inspection).
CREATE VIEW task_occurrence_v AS
SELECT t.task_id, s.task_schedule_no, p.procedure_code, p.name AS procedure_name, t.task_description, t.task_type_code, o.scheduled_dtm,
  s.window_minutes::text AS window_duration,
  CASE WHEN w.task_id IS NULL THEN CASE WHEN now() < o.scheduled_dtm + make_interval(mins => s.window_minutes) THEN 'P' ELSE 'A' END
       WHEN i.task_id IS NULL AND t.inspection_type_code <> 'N' THEN 'I'
       WHEN w.success AND coalesce(i.success, true) THEN 'S' ELSE 'F' END AS task_status_code,
  t.instructions, (o.scheduled_dtm + make_interval(mins => s.window_minutes))::timestamptz(0) AS end_dtm, t.outcome_positive_label, t.is_critical,
  t.task_url, s.area_code, t.outcome_negative_label, t.is_adhoc, s.task_batch_no, t.inspection_type_code,
  CASE WHEN w.success THEN t.outcome_positive_label WHEN NOT w.success THEN t.outcome_negative_label END AS work_outcome_label,
  w.work_dtm, u.full_name AS work_user_full_name, w.comment AS work_comment,
  (o.scheduled_dtm + make_interval(mins => s.window_minutes + s.inspect_minutes))::timestamptz(0) AS inspect_by_dtm, i.work_dtm AS inspection_dtm,
  greatest(s.updated_dtm, w.created_dtm, i.created_dtm) AS updated_dtm,
  t.process, t.product_id, t.category_id, t.category_name, t.product_name, t.equipment_manufacturer, t.equipment_model, t.metric_code,
  t.metric_name, t.range, t.num_readings, t.sequence_name, t.task_step, s.site_code, w.success AS work_success, i.success AS inspection_success
FROM task_schedule s JOIN task t USING (task_id) JOIN procedure p USING (procedure_code)
CROSS JOIN LATERAL (SELECT (s.start_dtm + make_interval(mins => s.interval_minutes * k))::timestamptz(0) AS scheduled_dtm
  FROM generate_series(greatest(0, floor(extract(epoch FROM now() - interval '2 days' - s.start_dtm) / 60 / s.interval_minutes)::integer),
                       floor(extract(epoch FROM now() + interval '2 days' - s.start_dtm) / 60 / s.interval_minutes)::integer) k) o
LEFT JOIN task_work w ON (w.task_id, w.site_code, w.area_code, w.task_schedule_no, w.scheduled_dtm) = (t.task_id, s.site_code, s.area_code, s.task_schedule_no, o.scheduled_dtm)
LEFT JOIN task_inspection i ON (i.task_id, i.site_code, i.area_code, i.task_schedule_no, i.scheduled_dtm) = (t.task_id, s.site_code, s.area_code, s.task_schedule_no, o.scheduled_dtm)
LEFT JOIN users u ON u.user_id = w.user_id;
-- The occurrences of the current day in the site's time zone.
CREATE VIEW task_occurrence_current_v AS SELECT o.* FROM task_occurrence_v o JOIN site USING (site_code)
  WHERE (o.scheduled_dtm AT TIME ZONE site.time_zone_name)::date = (now() AT TIME ZONE site.time_zone_name)::date;
GRANT INSERT ON task_work, task_value, task_inspection, area_swipe TO :"grp";
GRANT USAGE ON SEQUENCE task_value_value_no_seq, area_swipe_swipe_no_seq TO :"grp";
CREATE FUNCTION task_submit_work(integer, text, text, integer, text, text, boolean, text, text, integer) RETURNS void LANGUAGE sql SET search_path FROM CURRENT
BEGIN ATOMIC
  INSERT INTO task_work (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, success, action_code_csv, comment, user_id)
  VALUES ($1, $2, $3, $4, $5::timestamptz, $6::timestamptz, $7, NULLIF($8, ''), NULLIF($9, ''), $10);
END;
-- With a batch number and product: the work of a task that creates a batch.
CREATE FUNCTION task_submit_work(integer, text, text, integer, text, text, boolean, text, text, integer, text, integer) RETURNS void LANGUAGE sql SET search_path FROM CURRENT
BEGIN ATOMIC
  INSERT INTO task_work (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, success, action_code_csv, comment, user_id, batch_no, product_id)
  VALUES ($1, $2, $3, $4, $5::timestamptz, $6::timestamptz, $7, NULLIF($8, ''), NULLIF($9, ''), $10, NULLIF(NULLIF($11, ''), 'null'), NULLIF($12, 0));
END;
-- With the first measured value against its process, metric and range ('null' is how the app sends a missing one).
CREATE FUNCTION task_submit_work(integer, text, text, integer, text, text, boolean, text, text, integer, text, integer, text, text, text, text) RETURNS void LANGUAGE sql SET search_path FROM CURRENT
BEGIN ATOMIC
  INSERT INTO task_work (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, success, action_code_csv, comment, user_id, batch_no, product_id, process, metric_code, range, value)
  VALUES ($1, $2, $3, $4, $5::timestamptz, $6::timestamptz, $7, NULLIF($8, ''), NULLIF($9, ''), $10, NULLIF(NULLIF($11, ''), 'null'), NULLIF($12, 0),
    NULLIF(NULLIF($13, ''), 'null'), NULLIF(NULLIF($14, ''), 'null'), NULLIF(NULLIF($15, ''), 'null'), NULLIF(NULLIF($16, ''), 'null')::numeric);
END;
CREATE FUNCTION task_value_add(integer, text, text, integer, text, integer, text, text, text, text, text) RETURNS void LANGUAGE sql SET search_path FROM CURRENT
BEGIN ATOMIC
  INSERT INTO task_value (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, user_id, work_dtm, process, metric_code, range, value)
  VALUES ($1, $2, $3, $4, $5::timestamptz, $6, $7::timestamptz, NULLIF(NULLIF($8, ''), 'null'), NULLIF(NULLIF($9, ''), 'null'), NULLIF(NULLIF($10, ''), 'null'), NULLIF($11, '')::numeric);
END;
CREATE FUNCTION task_submit_inspection(integer, text, text, integer, text, text, boolean, boolean, integer) RETURNS void LANGUAGE sql SET search_path FROM CURRENT
BEGIN ATOMIC
  INSERT INTO task_inspection (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, is_inspection, success, user_id)
  VALUES ($1, $2, $3, $4, $5::timestamptz, $6::timestamptz, $7, $8, $9);
END;
CREATE FUNCTION swipe_submit(text, text, text, timestamptz, text) RETURNS void LANGUAGE sql SET search_path FROM CURRENT
BEGIN ATOMIC
  INSERT INTO area_swipe (site_code, previous_area_code, area_tag_code, swipe_dtm, task_id) VALUES ($1, NULLIF($2, ''), $3, $4, $5);
END;
-- The site's audit report for the days from $2 to $3 ('yyyy / MM / dd'): one table row per occurrence with its work and inspection.
-- $4..$7 choose the sections: $4 the missed occurrences, $5 the performed ones, $6 the comments, $7 the inspections.
CREATE FUNCTION report_generate_audit_html(text, text, text, boolean, boolean, boolean, boolean) RETURNS text LANGUAGE sql STABLE SET search_path FROM CURRENT
BEGIN ATOMIC
  SELECT '<html><body><h1>' || s.name || '</h1><p>' || to_date($2, 'YYYY / MM / DD') || ' - ' || to_date($3, 'YYYY / MM / DD') || '</p><table>'
    || '<tr><th>Scheduled</th><th>Area</th><th>Task</th><th>Outcome</th><th>By</th>' || CASE WHEN $6 THEN '<th>Comment</th>' ELSE '' END
    || CASE WHEN $7 THEN '<th>Verified</th>' ELSE '' END || '</tr>'
    || coalesce(string_agg('<tr><td>' || to_char(o.scheduled_dtm AT TIME ZONE s.time_zone_name, 'HH24:MI') || '</td><td>' || coalesce(a.name, o.area_code)
      || '</td><td>' || o.task_description || '</td><td>' || coalesce(o.work_outcome_label, 'Not performed') || '</td><td>' || coalesce(o.work_user_full_name, '')
      || '</td>' || CASE WHEN $6 THEN '<td>' || coalesce(o.work_comment, '') || '</td>' ELSE '' END
      || CASE WHEN $7 THEN '<td>' || CASE o.inspection_success WHEN true THEN 'Pass' WHEN false THEN 'Fail' ELSE '' END || '</td>' ELSE '' END || '</tr>',
      '' ORDER BY o.scheduled_dtm, o.task_id), '') || '</table></body></html>'
  FROM site s LEFT JOIN task_occurrence_v o ON o.site_code = s.site_code
    AND (o.scheduled_dtm AT TIME ZONE s.time_zone_name)::date BETWEEN to_date($2, 'YYYY / MM / DD') AND to_date($3, 'YYYY / MM / DD')
    AND o.scheduled_dtm <= now() AND ((o.work_success IS NULL AND $4) OR (o.work_success IS NOT NULL AND $5))
  LEFT JOIN area a ON a.site_code = o.site_code AND a.area_code = o.area_code
  WHERE s.site_code = $1 GROUP BY s.name;
END;
