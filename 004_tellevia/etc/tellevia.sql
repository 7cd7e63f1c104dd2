-- The management tables of a tellevia database. The table of each feature element (and its sub
-- tables) is created by the server when its schema is registered.
-- Names compare case-sensitively: create the database with COLLATE utf8mb4_bin (see README).

CREATE TABLE `__universal_name_alias__` (
  `namespace` TEXT NOT NULL,
  `local_name` TEXT NOT NULL,
  `id_number` BIGINT NOT NULL,
  `id` VARCHAR(64) NOT NULL,
  `alias` TEXT NOT NULL,
  `deleted` BOOLEAN NOT NULL DEFAULT FALSE
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE `__schema__` (
  `target_namespace` TEXT NOT NULL,
  `schema_id` VARCHAR(255) NOT NULL,
  `schema_definition` LONGTEXT NOT NULL,
  `deleted` BOOLEAN NOT NULL DEFAULT FALSE
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE `__type__` (
  `type_namespace` TEXT NOT NULL,
  `type_name` TEXT NOT NULL,
  `schema_uri` VARCHAR(255),
  `deleted` BOOLEAN NOT NULL DEFAULT FALSE
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE `__element__` (
  `element_namespace` TEXT NOT NULL,
  `element_name` TEXT NOT NULL,
  `type_namespace` TEXT NOT NULL,
  `type_name` TEXT NOT NULL,
  `deleted` BOOLEAN NOT NULL DEFAULT FALSE
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
