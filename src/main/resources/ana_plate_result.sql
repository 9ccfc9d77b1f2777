-- Plate and sample results written by Alfred
CREATE DATABASE IF NOT EXISTS `ana_plate_result`;
USE `ana_plate_result`;

CREATE TABLE IF NOT EXISTS `ana_plate_type1` (
  `plate1_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `plate1_pos_ctrl` DOUBLE,
  `plate1_neg_ctrl` DOUBLE,
  `sample_number` INT,
  `error_message` VARCHAR(255),
  `finish_time` DATETIME
);

CREATE TABLE IF NOT EXISTS `ana_plate_type2` (
  `plate2_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `plate2_pos_ctrl40` DOUBLE,
  `plate2_pos_ctrl80` DOUBLE,
  `plate2_pos_ctrl160` DOUBLE,
  `plate2_pos_ctrl320` DOUBLE,
  `plate2_pos_ctrl640` DOUBLE,
  `plate2_pos_ctrl1280` DOUBLE,
  `plate2_neg_ctrl` DOUBLE,
  `sample_number` INT,
  `error_message` VARCHAR(255),
  `finish_time` DATETIME
);

CREATE TABLE IF NOT EXISTS `sample` (
  `sample_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `plate1_id` VARCHAR(64),
  `plate1_PN` VARCHAR(16),
  `plate1_error_message` VARCHAR(255),
  `plate1_pillar_position` VARCHAR(64),
  `plate2_id` VARCHAR(64),
  `plate2_PN` VARCHAR(16),
  `pattern_id` INT,
  `report_titer_id` INT,
  `titer_40_signal` DOUBLE,
  `titer_80_signal` DOUBLE,
  `titer_160_signal` DOUBLE,
  `titer_320_signal` DOUBLE,
  `titer_640_signal` DOUBLE,
  `titer_1280_signal` DOUBLE,
  `pattern_used_titer_id` INT,
  `centromere_percentage` DOUBLE,
  `homogeneous_percentage` DOUBLE,
  `nucleolar_percentage` DOUBLE,
  `peripheral_percentage` DOUBLE,
  `speckled_percentage` DOUBLE,
  `image_pixel_ratio` DOUBLE,
  `plate2_error_message` VARCHAR(255),
  `plate2_pillar_position` VARCHAR(64),
  `finish_time` DATETIME,
  `record status` VARCHAR(16)
);
