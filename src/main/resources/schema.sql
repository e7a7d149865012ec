-- Scheduler tables for the default suffix "work" (the last folder of NS_WDIR).
-- DBSchedulerStat reads the columns by position: keep their order.
create table if not exists schedulertask_work (
  taskid serial primary key,
  cronstring text,
  taskname text,
  expirytime text,
  schedule text,
  status text,
  disable text,
  comments text,
  ff1 bigint
);

create table if not exists reporttable_work (
  id serial primary key,
  taskid integer,
  reporttype text,
  format text,
  datatime text,
  mailobj text,
  crqobj text,
  bucket text,
  reporttime text
);
