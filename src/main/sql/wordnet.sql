-- Schema of the WordNet database (ewndb) that org.ub.wn.WordNet queries: for each language
-- the code builds (ca, sp) its variants, synsets, examples and relations, plus the relation
-- names and the English glosses.
CREATE TABLE IF NOT EXISTS wei_relations (id INT PRIMARY KEY, name VARCHAR(64) NOT NULL, inverse VARCHAR(64) NOT NULL);
CREATE TABLE IF NOT EXISTS wei_en16_synset (`offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, gloss TEXT, PRIMARY KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_cawn_synset (`offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, gloss TEXT, PRIMARY KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_cawn_variant (word VARCHAR(255) NOT NULL, `offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, PRIMARY KEY (word, `offset`, pos), KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_cawn_examples (`offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, examples TEXT, KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_cawn_relation (relation INT NOT NULL, sourceSynset VARCHAR(17) NOT NULL, sourcePos CHAR(1) NOT NULL, targetSynset VARCHAR(17) NOT NULL, targetPos CHAR(1) NOT NULL, KEY (sourceSynset, sourcePos), KEY (targetSynset, targetPos));
CREATE TABLE IF NOT EXISTS wei_spwn_synset (`offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, gloss TEXT, PRIMARY KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_spwn_variant (word VARCHAR(255) NOT NULL, `offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, PRIMARY KEY (word, `offset`, pos), KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_spwn_examples (`offset` VARCHAR(17) NOT NULL, pos CHAR(1) NOT NULL, examples TEXT, KEY (`offset`, pos));
CREATE TABLE IF NOT EXISTS wei_spwn_relation (relation INT NOT NULL, sourceSynset VARCHAR(17) NOT NULL, sourcePos CHAR(1) NOT NULL, targetSynset VARCHAR(17) NOT NULL, targetPos CHAR(1) NOT NULL, KEY (sourceSynset, sourcePos), KEY (targetSynset, targetPos));
