-- The tables the jobs read: tcomp holds the system date, in one row.
create table if not exists tcomp (s_systemdate date);
insert into tcomp (s_systemdate) select current_date where not exists (select 1 from tcomp);
